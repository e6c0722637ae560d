package com.brasario.main;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name formed from the package plus C2D_MESSAGE, as GCM expects.
         */
        public static final String C2D_MESSAGE = "com.brasario.main.permission.C2D_MESSAGE";
    }
}

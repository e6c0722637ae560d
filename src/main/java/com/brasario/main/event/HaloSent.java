/*
 * Bundles request, halo and cId ids, an updatedAt Date, a user count and a name.
 */
package com.brasario.main.event;

import java.util.Date;

public class HaloSent {
    public int requestId;
    public int haloId;
    public int cId;
    public Date updatedAt;
    public int numberOfUsers;
    public String name;
}

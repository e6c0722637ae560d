/*
 * Holds one GHUtils.InternetStatusType value in a public field, null until set.
 */
package com.brasario.main.event;

import com.brasario.main.utils.GHUtils;

public class InternetStatus {
    public GHUtils.InternetStatusType type;
}

/*
 * Holds one permission name as a constant string for code.
 */
package com.bratanor.liveshare.activity;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}

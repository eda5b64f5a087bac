/*
 * Exposes the app-specific permission name as a string constant, nested under a permission class
 * so callers reference it as Manifest.permission.
 */
package com.garnero.chitrivo;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.garnero.chitrivo.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}

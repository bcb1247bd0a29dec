/*
 * Receives a permission request's outcome: success is 1 when granted, 0 otherwise.
 */
package com.transsion.fantasyfont.fonts.permission;

public interface PermissionCallback {
    void onPermissionResult(int success, String[] permissions, int[] grantResults);
}

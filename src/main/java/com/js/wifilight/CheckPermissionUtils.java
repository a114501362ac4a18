/*
 * Holds three Android permission names (external storage write and read, plus camera) and a static
 * helper that builds a String array from a list filled while looping over them.
 */
package com.js.wifilight;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CheckPermissionUtils {
    private static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    private CheckPermissionUtils() {
    }

    public static String[] checkPermission(Context context) {
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
        }
        return permissionList.toArray(new String[permissionList.size()]);
    }
}

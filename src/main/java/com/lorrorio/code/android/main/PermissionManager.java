/*
 * Checks an activity's runtime permissions and asks the user for every denied one in a single
 * request. Below Android M it returns true without checking, because permissions there are granted
 * at install time.
 */
package com.lorrorio.code.android.main;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.logging.Logger;

public class PermissionManager {

    private static final Logger log = Logger.getLogger(PermissionManager.class.getName());

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it to match the reply.
     */
    public static final int PERMISSION_REQUEST_ID = 1234;

    public static final String PERMISSIONS_GRANTED_BY_USER = "net.gartevan.android.PERMISSIONS_GRANTED";

    public static boolean checkPermissions(Activity src, String[] permissions) {

        boolean allPermissionsGranted = true;

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return true;

        ArrayDeque<String> awaitedPermissions = new ArrayDeque<String>();

        for (String p:permissions) {
            if (src.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                awaitedPermissions.add(p);
                allPermissionsGranted = false;
            }
        }

        // Only denied permissions are requested. The method returns false whenever a request was
        // sent, so the caller must wait for the result callback. An empty array returns true and
        // sends nothing.
        if (!awaitedPermissions.isEmpty()) {
            log.info("Requesting permissions: "+awaitedPermissions);
            src.requestPermissions(awaitedPermissions.toArray(new String[awaitedPermissions.size()]),PERMISSION_REQUEST_ID);
        }

        return allPermissionsGranted;
    }
}

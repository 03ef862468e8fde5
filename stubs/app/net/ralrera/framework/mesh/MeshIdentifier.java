/*
 * Stand-in for the outside framework library's MeshIdentifier, a device-identifier service (the
 * library can't be had). It only asks for the phone-state permission that the service reads the
 * device with, and asks no more once a denial has been remembered.
 */
package net.ralrera.framework.mesh;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class MeshIdentifier {
    private static final String PHONE_PERMISSION_REJECTED = "mesh_identifier_phone_permission_rejected";

    public static void initialize(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                || PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean(PHONE_PERMISSION_REJECTED, false)) {
            return;
        }
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    public static void rejectPhonePermission(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PHONE_PERMISSION_REJECTED, true).apply();
    }
}

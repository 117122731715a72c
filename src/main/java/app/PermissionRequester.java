/*
 * Runs a runtime permission check and reports the outcome through one callback held in a static
 * field. If the permission is already granted, or the platform is older than Android M, onGranted
 * fires at once. Otherwise a request goes out with code 101, and the host Activity must pass its
 * result to onRequestPermissionsResult.
 */
package app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionRequester {
    /**
     * Static, so a newer requester replaces the callback of any request still pending.
     */
    public static PermissionCallback callback;

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    public PermissionRequester(Activity activity, String permission, PermissionCallback callback) {
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] {permission}, 101);
                return;
            }
        callback.onGranted();
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Only the first grant result is read, and an empty array, as from a cancelled request,
        // counts as denied.
        if (requestCode == 101)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callback.onGranted();
            else
                callback.onDenied();
    }

}

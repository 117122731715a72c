package permissionlisteners;

/**
 * Lets a permission listener end the activity that asked for the permission.
 */
public interface OverlayPermissionCallback {

    void onHandled();
}

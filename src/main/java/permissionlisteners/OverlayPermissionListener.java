package permissionlisteners;

/**
 * Outcome of PermissionCheckActivityForOverlay. Each answer ends with callback.onHandled().
 */
public interface OverlayPermissionListener {

    void onGranted(OverlayPermissionCallback callback);

    void onRetry(OverlayPermissionCallback callback);

    void onDenied(OverlayPermissionCallback callback);
}

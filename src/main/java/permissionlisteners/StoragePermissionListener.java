package permissionlisteners;

/**
 * Outcome of PermissionCheckActivityForStorage. Each answer ends with callback.onHandled().
 */
public interface StoragePermissionListener {

    void onGranted(OverlayPermissionCallback callback);

    void onRetry(OverlayPermissionCallback callback);

    void onDenied(OverlayPermissionCallback callback);

    void onPermanentlyDenied(OverlayPermissionCallback callback);
}

/*
 * Keeps one static slot for overlay listeners and one for storage listeners. Each setter replaces
 * what was there before, and each getter returns null until its setter has been called.
 */
package permissionlisteners;

/**
 * Holds the listeners that the permission check activities report to.
 */
public class PermissionManager {

    /**
     * A listener held here stays referenced until it is replaced; MainActivity registers itself
     * and its storageListener field.
     */
    private static OverlayPermissionListener overlayListener;
    private static StoragePermissionListener storageListener;

    public static OverlayPermissionListener getOverlayListener() {
        return overlayListener;
    }

    public static void setOverlayListener(OverlayPermissionListener listener) {
        overlayListener = listener;
    }

    public static StoragePermissionListener getStorageListener() {
        return storageListener;
    }

    public static void setStorageListener(StoragePermissionListener listener) {
        storageListener = listener;
    }
}

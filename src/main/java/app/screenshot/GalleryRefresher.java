/*
 * Lists the image files directly inside one directory on a worker thread and hands their absolute
 * paths to RefreshCallbacks. onLoaded runs on the worker thread. onComplete follows on the main
 * thread. ScreenshotsFragment passes the paths to ScreenshotUtil.refreshMediaAll and records
 * completion in the REFRESH_ALL preference.
 */
package app.screenshot;

import android.content.Context;
import android.os.AsyncTask;

import app.ScreenshotUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryRefresher extends AsyncTask<Void, Void, Void> {

    public final RefreshCallbacks callback;
    public final File directory;

    /**
     * The Context argument is not stored or used.
     */
    public GalleryRefresher(Context c, File directory, RefreshCallbacks callback) {
        this.directory = directory;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // listFiles gives null for a missing or unreadable directory. The loop then throws,
            // which skips onLoaded, but onComplete still runs.
            File[] files = directory.listFiles();
            List<String> startScannerPaths = new ArrayList<>();
            for (File file : files) {
                // Only regular files are kept, with the extension compared in lower case: "A.PNG"
                // matches, while ".gif" files and subfolders are skipped.
                if (file.isFile() && (file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg"))) {
                    startScannerPaths.add(file.getAbsolutePath());
                }
            }
            String[] paths = new String[startScannerPaths.size()];
            for(int i = 0; i < startScannerPaths.size(); i++) {
                paths[i] = startScannerPaths.get(i);
            }
            // Called on the worker thread, before onPostExecute.
            callback.onLoaded(paths);
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN RefreshWholeGallery IN doInBackground", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        callback.onComplete();
    }

    public interface RefreshCallbacks {
        void onLoaded(String[] paths);

        void onComplete();
    }
}

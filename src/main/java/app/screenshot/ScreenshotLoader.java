/*
 * Rebuilds the shared ScreenshotUtil.pathList on a worker thread from the image files in one
 * directory, newest first by last-modified time. Then it sends IS_REFRESH to the registered
 * listener on the main thread, and the grid rebuilds its adapter. The list is cleared first, so
 * readers may see it empty or partly filled while the task runs.
 */
package app.screenshot;

import android.os.AsyncTask;

import app.ScreenshotUtil;
import app.screenshot.list.ScreenshotsFragment;

import java.io.File;
import java.util.Arrays;

public class ScreenshotLoader extends AsyncTask<Void, Void, Void> {

    public final File directory;

    public ScreenshotLoader(File directory) {
        this.directory = directory;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // Cleared up front, so a missing or empty directory leaves an empty list instead of
            // stale paths.
            ScreenshotUtil.pathList.clear();
            File[] files = directory.listFiles();
            if(files != null && files.length > 0) {
                // newest first
                Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                for (File file : files) {
                    if (file.isFile() && (file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg"))) {
                        // Stored with getPath. FileDeleter and the fragment match selections
                        // against these exact strings.
                        ScreenshotUtil.pathList.add(file.getPath());
                    }
                }
            }
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN SetScreenshotList in doInBackground", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Null until a ScreenshotsFragment has resumed and registered itself.
        if(ScreenshotUtil.listener != null) {
            ScreenshotUtil.listener.onListEvent(ScreenshotsFragment.ListEvent.IS_REFRESH);
        }
    }
}

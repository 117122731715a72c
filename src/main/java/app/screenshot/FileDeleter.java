/*
 * Runs deletion of the user's selected screenshots on a worker thread and reports through
 * DeleteCallbacks. doInBackground empties the shared selectedPaths one entry at a time. Each file
 * that is really deleted is also removed from pathList. It then passes the deleted paths to
 * onDeleted and posts IS_DELETED to the registered list listener. onProgress and onDeleted run on
 * the worker thread, and onFinished runs on the main thread with the final count.
 */
package app.screenshot;

import android.os.AsyncTask;

import app.ScreenshotUtil;
import app.screenshot.list.ScreenshotsFragment;

import java.io.File;

/**
 * Deletes every path in selectedPaths. isDeleting is set at construction and cleared only in
 * onPostExecute.
 */
public class FileDeleter extends AsyncTask<Void, Void, Void> {

    public DeleteCallbacks callback;
    /**
     * Counts only files removed from disk, not paths tried; it is read on the main thread in
     * onPostExecute.
     */
    public int deletedCount = 0;


    public FileDeleter(DeleteCallbacks callback) {
        this.callback = callback;
        ScreenshotUtil.isDeleting = true;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            if (ScreenshotUtil.selectedPaths.size() > 0) {
                // Sized to the selection at start. A path that could not be deleted still takes a
                // slot, so its entry stays null.
                String[] deletedPaths = new String[ScreenshotUtil.selectedPaths.size()];
                int count = 0;
                while (ScreenshotUtil.selectedPaths.size() > 0) {
                    // Always takes the head of the list, and both branches remove it, so the list
                    // shrinks by one each pass. With three paths where the second fails,
                    // deletedPaths is [a, null, c] and deletedCount is 2.
                    String path = ScreenshotUtil.selectedPaths.get(0);
                    File file = new File(path);
                    if (file.exists() && file.delete()) {
                        ScreenshotUtil.selectedPaths.remove(path);
                        ScreenshotUtil.pathList.remove(path);
                        deletedPaths[count] = path;
                        deletedCount++;
                    } else {
                        // drop paths that cannot be deleted so the loop ends
                        ScreenshotUtil.selectedPaths.remove(path);
                    }
                    // Counts paths processed, so onProgress reports 1, 2, 3 whether or not each
                    // delete worked.
                    count += 1;
                    callback.onProgress(count);
                }
                callback.onDeleted(deletedPaths);
                // Posted from the worker thread; the fragment switches to the UI thread itself.
                if (ScreenshotUtil.listener != null) {
                    ScreenshotUtil.listener.onListEvent(ScreenshotsFragment.ListEvent.IS_DELETED);
                }
            }
        } catch (Exception e) {
            // An exception mid-loop skips onDeleted and the event, but onPostExecute still reports
            // the count reached so far.
            ScreenshotUtil.logException("ERROR IN FileDeleter doInBackground", e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        ScreenshotUtil.isDeleting = false;
        callback.onFinished(deletedCount);
    }

    public interface DeleteCallbacks {

        void onProgress(int count);

        void onFinished(int deletedCount);

        void onDeleted(String[] deletedPaths);
    }
}

/*
 * Grid-side hooks for setting the list's top margin and receiving list events.
 */
package app.screenshot.callback;

import app.screenshot.list.ScreenshotsFragment;

public interface ListCallbacks {
    void setTopMargin(int topMargin);
    void onListEvent(ScreenshotsFragment.ListEvent listEvent);
}

/*
 * Single hook for reacting to a back press; ScreenshotsFragment implements it.
 */
package app.screenshot.callback;

public interface BackPressListener {

    void onBackPressed();
}

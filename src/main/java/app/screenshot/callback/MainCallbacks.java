package app.screenshot.callback;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Host-level UI operations: loading state, counts, toolbar, title, fragment replacement, and mode
 * switching.
 */
public interface MainCallbacks {

    void setLoading(boolean loading);

    void setCount(int count);

    void hideToolbar();

    /**
     * @param title the title that needs to be set
     */
    void showTitle(String title);

    void replaceFragment(boolean back, Fragment fragment);

    void attachContext(Context context);

    void showWidgetInstructions(View btnClose);

    void setEnabledState(boolean isChecked);

    void setMode(int position);

}

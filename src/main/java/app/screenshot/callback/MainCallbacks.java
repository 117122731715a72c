package app.screenshot.callback;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Host-level UI operations: the delete, donate and back buttons, toolbar, title, fragment
 * replacement and the widget switch.
 */
public interface MainCallbacks {

    void setDeleteVisible(boolean visible);

    void setDonateVisibility(int visibility);

    void hideToolbar();

    /**
     * @param title the title that needs to be set
     */
    void showTitle(String title);

    void replaceFragment(boolean back, Fragment fragment);

    void attachContext(Context context);

    void showWidgetInstructions(View btnClose);

    void setEnabledState(boolean isChecked);

    void setBackVisibility(int visibility);

}

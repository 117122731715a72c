package app.screenshot.callback;

import android.content.Intent;

import java.io.File;

/**
 * The widget's side: a new screenshots folder, the screen capture consent, the end of the battery
 * prompt and the widget colour.
 */
public interface ActionListener {

    void onFolderCreated(File folder);

    void onCaptureResult(Intent data, boolean isResult);

    void finishSelection();

    void setColor(int color);
}

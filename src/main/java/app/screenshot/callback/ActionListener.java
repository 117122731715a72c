package app.screenshot.callback;

import android.content.Intent;

import java.io.File;

/**
 * Host actions for opening files, launching intents and reporting selection progress.
 */
public interface ActionListener {

    void openFile(File file);

    void launchIntent(Intent intent, boolean isResult);

    void finishSelection();

    void setProgress(int count);
}

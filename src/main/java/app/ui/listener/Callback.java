/*
 * Listener with separate success and failure callbacks carrying no data.
 */
package app.ui.listener;

public interface Callback {
    void onSuccess();

    void onFailure();
}

/*
 * Single-method hook telling the implementer to update itself.
 */
package app.screenshot.callback;

public interface Updatable {

    void onUpdate();
}

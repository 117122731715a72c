/*
 * Single-method hook asking the implementer to refresh itself.
 */
package app.screenshot.callback;

public interface Refreshable {

    void onRefresh();
}

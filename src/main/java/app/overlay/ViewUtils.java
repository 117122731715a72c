/*
 * Helpers for waiting until a view has a layout and a size, and for removing layout listeners and
 * views without throwing. whenReady runs its task at once when the view is ready. Otherwise it
 * registers a one-shot global layout listener that removes itself and then runs the task.
 */
package app.overlay;

import android.os.Build;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

public class ViewUtils {


    public static boolean isViewReady(View view) {
        // Readiness requires ViewCompat.isLaidOut(view) as well as a nonzero width and height.
        return ViewCompat.isLaidOut(view) && view.getWidth() > 0 && view.getHeight() > 0;
    }


    public static void whenReady(final View view, final Runnable runnable) {
        if (isViewReady(view)) {
            runnable.run();
        } else {
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A ViewTreeObserver that is no longer alive must not be used, so the listener
                    // is removed through the view's current observer instead.
                    final ViewTreeObserver viewTreeObserver = observer.isAlive()
                            ? observer
                            : view.getViewTreeObserver();
                    // The task runs on the first layout pass without rechecking readiness, and
                    // removing the listener first keeps it from firing again.
                    removeLayoutListener(viewTreeObserver, this);
                    runnable.run();
                }
            });
        }
    }


    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(ViewTreeObserver observer,
                                            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // From JELLY_BEAN on, removeOnGlobalLayoutListener replaces the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            //noinspection deprecation
            observer.removeGlobalOnLayoutListener(listener);
        }
    }


    public static void removeViewSafely(ViewManager viewManager, View view) {
        try {
            // Null arguments do nothing, and any exception thrown by removeView is swallowed.
            if (viewManager != null && view != null)
                viewManager.removeView(view);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Targets a view once it has been laid out. The view's on-screen rectangle becomes the target
 * bounds and, when no icon exists yet, a snapshot of the view becomes the icon; then the caller's
 * callback runs. The work is deferred through ViewUtils.whenReady, so the callback may run at once
 * or after a later layout pass.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Target that is view-based;
 */
public class ViewTarget extends Target {

    public final View view;

    public ViewTarget(View view, CharSequence contentTitle, CharSequence contentText) {
        super(contentTitle, contentText);
        this.view = view;
        if (view == null) {
            throw new IllegalArgumentException("Given null view to target");
        }
    }

    @Override
    public void prepareTarget(final Runnable onBoundsProcessed) {
        ViewUtils.whenReady(view, new Runnable() {
            @Override
            public void run() {
                int[] androidLocationPoint = new int[2];
                view.getLocationOnScreen(androidLocationPoint);
                // getLocationOnScreen gives the top-left corner, so adding width and height yields
                // screen-coordinate bounds; a 200 by 100 view at (40, 300) gives (40, 300, 240,
                // 400).
                bounds = new Rect(androidLocationPoint[0], androidLocationPoint[1],
                        androidLocationPoint[0] + view.getWidth(), androidLocationPoint[1] + view.getHeight());

                if (icon == null) {
                    // A zero-size view cannot back a bitmap, so in that case the icon stays null
                    // while the bounds are still set and the callback still runs.
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        Bitmap appDrawingBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(appDrawingBitmap);
                        view.draw(c);

                        icon = new BitmapDrawable(view.getContext().getResources(), appDrawingBitmap);
                        Drawable drawable = icon;
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    }
                }

                onBoundsProcessed.run();
            }
        });
    }
}

package com.lanvitix.screenshotquick.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms its image with a pinch, between the fitted size and four times that,
 * around the fingers. Back at the fitted size it shows the whole image again.
 */
public class TouchImageView extends ImageView {

    public static final float MAX_ZOOM = 4f;

    public float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM)) / zoom;
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                zoom *= factor;
                setScaleType(zoom > 1f ? ScaleType.MATRIX : ScaleType.FIT_CENTER);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A pinch is no tap: single touches keep the view's click handling.
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }
}

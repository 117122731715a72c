// Stand-in for the Android Image Cropper's CropImageView (library not available here): an ImageView
// with a draggable crop window kept in bitmap pixels, async load from a Uri and async crop.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * The window can only be moved, never resized by its edges or corners as in the real view, and a
 * failed load is only logged, with no completion listener to report it.
 */
public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        public CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Only two modes, with OFF as default, where the real enum also has ON_TOUCH as its default.
     */
    public enum Guidelines { ON, OFF }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect window = new Rect();
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.OFF;
    private OnCropImageCompleteListener listener;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    public void setImageUriAsync(Uri uri) {
        final Context context = getContext();
        new Thread(() -> {
            Bitmap decoded = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decodes at full size with no EXIF rotation or downsampling, both of which the
                // real loader applies.
                decoded = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                Log.e("CropImageView", "cannot load " + uri, e);
            }
            if (decoded == null) return;
            final Bitmap loaded = decoded;
            main.post(() -> {
                bitmap = loaded;
                setImageBitmap(loaded);
                int w = loaded.getWidth(), h = loaded.getHeight();
                window.set(w / 10, h / 10, w - w / 10, h - h / 10);
                invalidate();
            });
        }, "CropImageView-load").start();
    }

    public void getCroppedImageAsync() {
        if (bitmap == null || window.isEmpty()) return;
        // The crop runs on the calling thread and only the callback is posted, whereas the real
        // view crops in the background.
        final Bitmap cropped = Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
        main.post(() -> {
            if (listener != null) listener.onCropImageComplete(this, new CropResult(cropped));
        });
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener l) {
        listener = l;
    }

    public Guidelines getGuidelines() {
        return guidelines;
    }

    public void setGuidelines(Guidelines g) {
        guidelines = g;
        invalidate();
    }

    public Rect getCropRect() {
        return new Rect(window);
    }

    // bitmap pixels per view pixel
    private float scale() {
        if (bitmap == null || getWidth() <= 0) return 1f;
        return (float) bitmap.getWidth() / getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float s = scale();
                int dx = Math.round((event.getX() - lastX) * s);
                int dy = Math.round((event.getY() - lastY) * s);
                // advance only by what was applied, so slow drags are not lost to rounding
                lastX += dx / s;
                lastY += dy / s;
                if (bitmap != null) {
                    window.offset(dx, dy);
                    window.offset(
                            Math.max(-window.left, Math.min(0, bitmap.getWidth() - window.right)),
                            Math.max(-window.top, Math.min(0, bitmap.getHeight() - window.bottom)));
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        float s = scale();
        float l = window.left / s, t = window.top / s, r = window.right / s, b = window.bottom / s;
        canvas.drawRect(l, t, r, b, paint);
        if (guidelines == Guidelines.ON) {
            float w3 = (r - l) / 3f, h3 = (b - t) / 3f;
            canvas.drawLine(l + w3, t, l + w3, b, paint);
            canvas.drawLine(l + 2 * w3, t, l + 2 * w3, b, paint);
            canvas.drawLine(l, t + h3, r, t + h3, paint);
            canvas.drawLine(l, t + 2 * h3, r, t + 2 * h3, paint);
        }
    }
}

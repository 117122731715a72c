/*
 * Lets the user pick an overlay colour by touching a colour image, shows the choice as a round
 * gradient preview, and saves it. After the first layout pass, the saved colour and touch position
 * are turned into the preview and a crosshair on the image. Each touch inside the image resamples
 * the colour, redraws the preview and moves the crosshair. The OK button sends the colour to a
 * running widget, saves the colour and touch position through ScreenshotUtil.putPref, and returns
 * to ScreenshotsFragment. The four fields hold the state that the layout listener, the touch
 * listener and the OK button share.
 */
package app.screenshot.list;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.ScreenshotUtil;
import app.screenshot.callback.BackPressListener;

import com.lanvitix.screenshotquick.R;

public class ColorPickerFragment extends Fragment implements BackPressListener {

    /**
     * Colour currently chosen; it is read from and written to the OVERLAY_COLOR preference.
     */
    public int overlayColor;
    /**
     * Radius in pixels for createGradient, taken from the preview view's width once layout is
     * done; it is 0 until then.
     */
    public int gradientRadius;
    /**
     * Last touch position in colorBox view pixels, not bitmap pixels; drawCrosshair and
     * sampleColor scale it themselves.
     */
    public int selectionX;
    public int selectionY;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_color, container, false);
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Registers this fragment in ScreenshotUtil.backPressListener, so its onBackPressed is the
        // one that handler holds.
        ScreenshotUtil.backPressListener = this;
        ImageView colorBox = v.findViewById(R.id.iv_change_color_colorbox);
        ImageView selectedColor = v.findViewById(R.id.iv_change_color_selected_color);
        ImageView selectedColorLight = v.findViewById(R.id.iv_change_color_selected_color_light);
        if (getActivity() != null) {
            // The saved colour is loaded before layout, so the layout listener below builds the
            // preview from it rather than from the default 0.
            overlayColor = (Integer) ScreenshotUtil.getPref(getActivity(), "OVERLAY_COLOR");
        }
        selectedColor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so this block runs only once, at the first layout,
                // when view widths are known.
                selectedColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Widths are 0 before layout, so the gradient radius and the crosshair scaling in
                // drawCrosshair must wait until here.
                gradientRadius = selectedColor.getWidth();
                selectedColor.setBackground(createGradient(overlayColor));
                // Both preview views share one drawable instance, so they always show the same
                // gradient.
                selectedColorLight.setBackground(selectedColor.getBackground());
                if (getActivity() != null) {
                    selectionX = (Integer) ScreenshotUtil.getPref(getActivity(),
                            "SELECTION_LINE_X");
                    selectionY = (Integer) ScreenshotUtil.getPref(getActivity(),
                            "SELECTION_LINE_Y");
                }
                drawCrosshair(colorBox, selectionX, selectionY);
            }
        });
        ImageView okay = v.findViewById(R.id.iv_change_color_okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The colour is pushed live only when the widget flag is set and a callback is
                // registered; otherwise it is only saved.
                if (ScreenshotUtil.widgetRunning && ScreenshotUtil.screenshotCallback != null) {
                    ScreenshotUtil.screenshotCallback.setColor(overlayColor);
                }
                if (getActivity() != null) {
                    ScreenshotUtil.putPref(getActivity(), "SELECTION_LINE_X",
                            selectionX);
                    ScreenshotUtil.putPref(getActivity(), "SELECTION_LINE_Y",
                            selectionY);
                    ScreenshotUtil.putPref(getActivity(), "OVERLAY_COLOR", overlayColor);
                    ScreenshotUtil.showLongToast(getActivity(), "Overlay color saved");
                }
                // Navigation happens even when getActivity() is null, in which case nothing is saved.
                ScreenshotUtil.mainCallbacks.replaceFragment(true, new ScreenshotsFragment());
            }
        });
        try {
            colorBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    selectionX = (int) e.getX();
                    selectionY = (int) e.getY();
                    // Only strictly interior touches resample the color, so touches on the edge or
                    // outside the view are ignored.
                    // The plain colour image is put back first, so the old crosshair is not sampled.
                    if (selectionX > 0 && selectionY > 0 && selectionX < v.getWidth() && selectionY < v.getHeight()) {
                        colorBox.setImageResource(R.drawable.colors);
                        overlayColor = sampleColor(v, selectionX, selectionY);
                        selectedColor.setBackground(createGradient(overlayColor));
                        selectedColorLight.setBackground(selectedColor.getBackground());
                        drawCrosshair(colorBox, selectionX, selectionY);
                    }
                    // Returning true consumes the down event, so move events keep arriving and the
                    // colour follows a drag.
                    return true;
                }
            });
        } catch (Exception e) {
            // Only an exception thrown while attaching the listener is logged here; exceptions
            // inside onTouch are not caught by this block.
            ScreenshotUtil.logException("ERROR IN ChangeColor IN setOnTouchListener", e);
        }
        return v;
    }

    /**
     * Redraws the crosshair on a fresh copy of the colour image, so the old crosshair never builds
     * up on the picture.
     */
    public final void drawCrosshair(ImageView imageView, int x, int y) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = true;
        // With inScaled false the bitmap keeps its resource pixel size, so opts.outWidth and
        // opts.outHeight below match source.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        Bitmap source = BitmapFactory.decodeResource(
                (getResources()), R.drawable.colors, opts);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.BLUE);
        // Maps view coordinates to bitmap pixels, for example a 300-pixel-wide view over a
        // 600-pixel bitmap turns x=150 into 300.
        x = (int) (x * (((double) source.getWidth()) / imageView.getWidth()));
        y = (int) (y * (((double) source.getHeight()) / imageView.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(source);
        // The copy is requested as mutable because Canvas can only draw onto a mutable bitmap.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, 0, 0, paint);
        // The four lines stop 20 pixels short of the point, so with x=300 the horizontal lines run
        // 0 to 280 and 320 to the right edge, leaving a gap at the centre.
        canvas.drawLine(0, y, x - 20, y, paint);
        canvas.drawLine(x + 20, y, opts.outWidth, y, paint);
        canvas.drawLine(x, 0, x, y - 20, paint);
        canvas.drawLine(x, y + 20, x, opts.outHeight, paint);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * This method is used to sample Color for passed view at given x,y.
     *
     * @param view Source view to sample color.
     * @param x    X position.
     * @param y    Y position.
     * @return Sampled Color.
     */
    public final int sampleColor(View view, int x, int y) {
        try {
            ImageView imageView = (ImageView) view;
            // Throws a ClassCastException, caught below so the result is black, if the image is
            // not a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            x = (int) (x * (((double) bitmap.getWidth()) / imageView.getWidth()));
            y = (int) (y * (((double) bitmap.getHeight()) / imageView.getHeight()));
            int colorX, colorY, colorYstart, colorYend, colorXstart, colorXend;
            colorXstart = x - 1;
            colorXend = x + 1;
            colorYstart = y - 1;
            colorYend = y + 1;
            int pixel = 0, pixelsScanned = 0, Red = 0, Green = 0, Blue = 0;
            for (colorX = colorXstart; colorX <= colorXend; colorX++) {
                for (colorY = colorYstart; colorY <= colorYend; colorY++) {
                    try {
                        // getPixel throws for coordinates outside the bitmap; the empty catch
                        // skips them, so a point on column 0 is averaged over 6 pixels instead of
                        // 9.
                        pixel = bitmap.getPixel(colorX, colorY);
                        Red = Red + Color.red(pixel);
                        Green = Green + Color.green(pixel);
                        Blue = Blue + Color.blue(pixel);
                        pixelsScanned++;
                    } catch (Exception ex1) {
                    }
                }
            }
            // If no pixel was read, the division by zero throws an ArithmeticException, which the
            // outer catch turns into black.
            return Color.rgb(Red / pixelsScanned, Green / pixelsScanned, Blue / pixelsScanned);
        } catch (Exception ex) {
        }
        return Color.rgb(0, 0, 0);
    }

    /**
     * This method is used to create GradientDrawable for given parameter.
     *
     * @param color int for gradiant color.
     * @return GradientDrawable.
     */
    public final GradientDrawable createGradient(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable
                .setColors(new int[]{color, darkenColor(color), color});
        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Uses the field set in the layout listener; a gradient built before that has radius 0.
        gradientDrawable.setGradientRadius(gradientRadius);
        return gradientDrawable;
    }

    /**
     * This method is used to darken passed color.
     *
     * @param color int of which color to darken.
     * @return int of darkened input color.
     */
    public final int darkenColor(int color) {
        // Halves each colour channel and keeps alpha, for example red 200 becomes 100 and 255
        // becomes 128 after rounding.
        float darkenBy = 0.5f;
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * darkenBy);
        int g = Math.round(Color.green(color) * darkenBy);
        int b = Math.round(Color.blue(color) * darkenBy);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255),
                Math.min(b, 255));
    }

    @Override
    public void onBackPressed() {
        ScreenshotUtil.mainCallbacks.replaceFragment(true, new ScreenshotsFragment());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared title bar through ScreenshotUtil.mainCallbacks when the screen becomes
        // visible.
        ScreenshotUtil.mainCallbacks.showTitle("Widget Color");
        // The back arrow shows here and is hidden again in onPause.
        ScreenshotUtil.mainCallbacks.setBackVisibility(View.VISIBLE);
        ScreenshotUtil.colorPickerShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenshotUtil.mainCallbacks.setBackVisibility(View.INVISIBLE);
    }
}

/*
 * Captures one frame of the screen through a MediaProjection and saves it as an image file. The
 * constructor obtains the projection, reads format and quality preferences, sizes an ImageReader
 * to the real display and mirrors the display into it through a virtual display. The first frame
 * stops the projection and starts the task with the reader. doInBackground copies the frame into a
 * bitmap and compresses it to filePath, recording failures in flags that onPostExecute turns into
 * one listener call. A two-second timer stops the projection if it has not stopped by then.
 */
package app.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.ScreenshotUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class ScreenshotTask extends AsyncTask<Object, Void, Void> {

    public final String filePath;
    public final ScreenshotListener listener;
    /**
     * Set by the projection's stop callback and read by forceStop, so the timeout acts only while
     * the projection is still running.
     */
    public boolean stopped;
    public DisplayMetrics metrics;
    public int width, height;
    /**
     * Failure flags written in doInBackground and read in onPostExecute, which checks
     * unsupportedError first, then outOfMemory, then notWritten.
     */
    public boolean unsupportedError, outOfMemory, notWritten;
    public Bitmap.CompressFormat format;
    public int quality;
    public MediaProjection projection = null;
    public VirtualDisplay virtualDisplay;

    public ScreenshotTask(Context context,
                          Intent mediaProjectionData,
                          final String filePath,
                          ScreenshotListener listener) {
        this.filePath = filePath;
        this.listener = listener;
        stopped = false;
        unsupportedError = false;
        outOfMemory = false;

        // Each early return after onFailed leaves the projection without a virtual display or
        // frame listener.
        if (mediaProjectionData == null) {
            listener.onFailed();
            return;
        }

        try {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            if (projectionManager == null) {
                listener.onFailed();
                return;
            }

            // The result code -1 is Activity.RESULT_OK, paired with the consent data.
            projection = projectionManager.getMediaProjection(-1, mediaProjectionData);

            if (projection == null) {
                listener.onFailed();
                return;
            }
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN TakeScreenshot IN mediaProjection: ", e);
            listener.onFailed();
            return;
        }

        // Missing preferences are stored with defaults first, JPEG and quality level 4, so the
        // reads below always find a value.
        if (!ScreenshotUtil.hasPref(context, "SS_TYPE"))
            ScreenshotUtil.putPref(context, "SS_TYPE", "jpeg");

        if (!ScreenshotUtil.hasPref(context, "SS_QUALITY"))
            ScreenshotUtil.putPref(context, "SS_QUALITY", 4);

        String formatName = (String) ScreenshotUtil.getPref(context, "SS_TYPE");
        // Any stored type other than png gives JPEG.
        format = formatName.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

        // Stored level 0 maps to quality 10, any other level to level * 20
        int qualityLevel = (Integer) ScreenshotUtil.getPref(context, "SS_QUALITY");
        // With the default level 4 the quality is 80.
        quality = qualityLevel == 0 ? 10 : qualityLevel * 20;

        metrics = context.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;

        WindowManager window = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE));
        // When no window service is returned, width and height keep their default of 0.
        if (window != null) {
            Display display = window.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
        }

        final ImageReader imageReader = ImageReader.newInstance(
                width,
                height,
                PixelFormat.RGBA_8888,
                1);

        // The Handler binds to the looper of the thread running the constructor, so that thread
        // needs one; the delayed stop runs there.
        final Handler handler = new Handler();

        // Stop the projection if it has not stopped on its own within two seconds
        handler.postDelayed(this::forceStop, 2000);

        // A null handler here, and for the projection callback below, delivers callbacks on the
        // calling thread's looper.
        imageReader.setOnImageAvailableListener(this::onImageAvailable, null);

        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                // Marking stopped keeps the timeout from stopping the projection again and calling
                // onStopRequested.
                stopped = true;
                try {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    // Detaching the frame listener keeps later frames from reaching
                    // onImageAvailable after the projection has ended.
                    imageReader.setOnImageAvailableListener(null, null);
                    projection.unregisterCallback(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);

        // Android 14 wants the callback registered before the virtual display is created.
        // Auto-mirror makes the virtual display copy the default display into the reader's
        // surface.
        virtualDisplay = projection.createVirtualDisplay("screencap",
                width, height,
                density,

                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(),
                null,
                null);
    }


    private void forceStop() {
        if (!stopped) {
            ScreenshotUtil.logInfo("MEDIA PROJECTION STOPPING FORCEFULLY");
            // Stopping the projection triggers the onStop callback registered in the constructor,
            // which releases the virtual display.
            projection.stop();
            listener.onStopRequested();
        }
    }

    private void onImageAvailable(ImageReader reader) {
        // One frame is enough; stopping here runs the onStop callback, so the timeout later finds
        // stopped set.
        projection.stop();
        ScreenshotUtil.logInfo("On IMAGE AVAILABLE");
        // The status check keeps a frame that arrives while the task is running from calling
        // execute again; the reader is passed on as the task's parameter.
        if (getStatus() != Status.RUNNING) execute(reader);
    }

    @Override
    public Void doInBackground(Object... params) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        // Try-with-resources closes both the image and the reader when the copy ends or fails.
        try (ImageReader reader = (ImageReader) params[0]; Image image = reader.acquireLatestImage()) {
            if (image == null) {
                notWritten = true;
                return null;
            }

            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be wider than width pixels: for width 1080, pixelStride 4 and rowStride
            // 4352, rowPadding is 32 bytes, so the bitmap is made 1088 pixels wide to take the
            // buffer as is, then cropped back to 1080 below.
            int rowPadding = rowStride - pixelStride * width;
            bitmap = Bitmap.createBitmap(metrics, width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            buffer.clear();
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

            fos = new FileOutputStream(filePath);
            bitmap.compress(format, quality, fos);
            try {
                image.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (UnsupportedOperationException e) {
            unsupportedError = true;
            ScreenshotUtil.logException("ERROR IN TakeScreenshot " + "UnsupportedOperationException", e);
        } catch (OutOfMemoryError e) {
            ScreenshotUtil.logException("OUT OF MEMORY : ", e);
            outOfMemory = true;
        } catch (Exception e) {
            notWritten = true;
            ScreenshotUtil.logException("ERROR IN TakeScreenshot in AsyncTask", e);
        } finally {
            // The stream is flushed and closed whether or not compression succeeded, and the
            // bitmap is recycled once written.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!unsupportedError) {
            if (outOfMemory) {
                File file = new File(filePath);
                ScreenshotUtil.logInfo("SCREENSHOT EXISTS 2: " + file.exists());
                listener.onLowMemory(file);
                // The file is deleted only when it is empty; a partly written file stays after
                // onLowMemory has been given it.
                boolean delete = file.length() == 0 && file.delete();
                if (delete) ScreenshotUtil.logInfo("FILE DELETED AS OUT OF MEMORY ERROR OCCURRED");
            } else if (notWritten) {
                listener.onFailed();
            } else {
                listener.onSaved(filePath);
            }
        } else listener.onUnsupported(filePath);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        ScreenshotUtil.logInfo("ON CANCELLED");
    }

    /**
     * onFailed comes from the constructor, or when no frame or file was written. onStopRequested
     * comes only from the timeout.
     */
    public interface ScreenshotListener {
        void onSaved(String imagePath);

        void onLowMemory(File imageFile);

        void onUnsupported(String imagePath);

        void onFailed();

        void onStopRequested();
    }
}

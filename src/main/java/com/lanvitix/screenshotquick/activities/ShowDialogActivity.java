/*
 * Shows a just-taken screenshot, whose path arrives in the "ssname" extra, as a dim overlay with
 * close, delete, share and crop actions. Confirming a crop pushes the current file's bitmap onto
 * cropHistory and starts an asynchronous crop. onCropComplete then moves the file to a newly built
 * path and writes the result there. Undo writes the last saved bitmap back the same way.
 * ScreenshotUtil fields such as dialogShowing, dialogCallback, pathList and recreateFragment tell
 * the rest of the app that the dialog is open or that the file changed.
 */
package com.lanvitix.screenshotquick.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import app.ScreenshotUtil;
import app.folderchooser.RateAppDialog;
import app.screenshot.callback.Updatable;
import app.screenshot.list.ScreenshotsFragment;

import com.lanvitix.screenshotquick.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShowDialogActivity extends androidx.appcompat.app.AppCompatActivity implements Updatable {

    /**
     * Replaced with the new path after each successful crop or undo rename, so later share, delete
     * and reload calls use the current name.
     */
    public String screenshotPath;
    public LinearLayout cropLayout;
    public LinearLayout screenshotLayout;
    public AdView adView;
    public ImageView screenshotImage;
    /**
     * One full bitmap per confirmed crop, each held in memory until undo pops it or the activity
     * ends.
     */
    public final ArrayList<Bitmap> cropHistory = new ArrayList<>();
    public CropImageView cropImageView;


    /**
     * Hides the hint on first touch and stores the flag so the hint is not shown again. Returning
     * false lets the touch continue to the views below.
     */
    private boolean handlePinchHint(View menu, MotionEvent event) {
        menu.setVisibility(View.GONE);
        ScreenshotUtil.putPref(this, "SHOWED_PINCH_ZOOM", true);
        return false;
    }


    /**
     * Recycles the displayed bitmap before finishing. If the drawable is not a BitmapDrawable, the
     * exception is only printed and the dialog still closes.
     */
    private void closeDialog(View close) {
        try {
            BitmapDrawable drawable = (BitmapDrawable) screenshotImage.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            bitmap.recycle();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }


    /**
     * On success, pathList.remove is given the path string, so the entry is removed by value.
     * recreateFragment and the IS_DELETED event let the list side react. The dialog finishes
     * whether or not the delete worked.
     */
    private void deleteScreenshotFile(View delete) {

        File scr = new File(screenshotPath);
        if(scr.delete()) {
            ScreenshotUtil.refreshMedia("DELETE SCREENSHOT DIALOG", getApplicationContext(), scr.getAbsolutePath());
            ScreenshotUtil.pathList.remove(screenshotPath);
            ScreenshotUtil.recreateFragment = true;

            if(ScreenshotUtil.listener != null)
                ScreenshotUtil.listener.onListEvent(ScreenshotsFragment.ListEvent.IS_DELETED);

            ScreenshotUtil.screenshotAvailable = false;
            ScreenshotUtil.showLongToast(ShowDialogActivity.this, "Screenshot deleted");
            // The stored value for this key must be a Boolean, because the cast unboxes it.
            if((Boolean) ScreenshotUtil.getPref(getApplicationContext(), "SS_DELETE_HF"))
                ScreenshotUtil.vibrate(getApplicationContext());
        }
        finish();

    }


    private void shareScreenshot(View share) {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // Shares through the FileProvider authority. A path the provider does not expose
            // throws, and the catch logs it.
            Uri contentUri = FileProvider.getUriForFile(ShowDialogActivity.this, "com.lanvitix.screenshotquick.provider", new File(screenshotPath));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share screenshot using.."));
        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "share", e);
        }

    }


    private void startCrop(View menu) {
        try {
            // Cropping is offered when either dimension exceeds 100 px. A 90×300 image is
            // accepted; an 80×80 image gets the toast instead.
            if(screenshotImage.getDrawable().getIntrinsicWidth() > 100 || screenshotImage.getDrawable().getIntrinsicHeight() > 100) {
                cropLayout.setVisibility(View.VISIBLE);
                screenshotLayout.setVisibility(View.GONE);
                // The crop view loads the file from disk asynchronously, not the bitmap already
                // shown.
                cropImageView.setImageUriAsync(Uri.fromFile(new File(screenshotPath)));
            }
            else {
                ScreenshotUtil.showLongToast(getApplicationContext(), "Image is too small");
            }
        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "share", e);
        }
    }


    /**
     * Pops the most recent saved bitmap and writes it through saveCroppedBitmap, so each undo also
     * renames the file. Example: after two crops the history holds 2 bitmaps. The first undo
     * writes entry 1 and leaves 1 entry; the second writes entry 0 and hides the undo button.
     */
    private void undoCrop(ImageView undo, View view) {
        // The index is -1 when the history is empty, but it is used only inside the size check.
        int index = cropHistory.size() - 1;
        if(cropHistory.size() > 0) {
            saveCroppedBitmap(cropHistory.get(index));
            cropHistory.remove(index);
        }

        if(cropHistory.size() == 0)
            undo.setVisibility(View.INVISIBLE);

        // Reloads from screenshotPath, which saveCroppedBitmap may have just changed.
        screenshotImage.setImageBitmap(loadBitmap());
    }


    /**
     * Shows the cropped bitmap at once, then renames the file to a newly built path and overwrites
     * it as JPEG at quality 100. If the rename fails, the screen shows the crop but the file and
     * screenshotPath keep the old image.
     */
    private void onCropComplete(CropImageView view, CropImageView.CropResult result) {
        Bitmap cropped = result.getBitmap();
        screenshotImage.setImageBitmap(cropped);
        try {
            File fileToOverwrite = new File(screenshotPath).getAbsoluteFile();
            File overWritten = new File(ScreenshotUtil.buildFilePath(getApplicationContext())).getAbsoluteFile();
            if(fileToOverwrite.renameTo(overWritten)) {
                screenshotPath = overWritten.getPath();
                ScreenshotUtil.recreateFragment = true;
                try (FileOutputStream out = new FileOutputStream(overWritten)) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                catch (Exception e) {
                    ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity IN " + "setOnCropImageCompleteListener", e);
                }
            }
        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity IN " + "setOnCropImageCompleteListener Outer Try", e);
        }

    }


    private void confirmCrop(ImageView undo, View view) {
        // The snapshot comes from disk before the crop runs, so undo can restore the pre-crop
        // image. The crop result arrives later in onCropComplete.
        cropHistory.add(loadBitmap());
        cropImageView.getCroppedImageAsync();
        undo.setVisibility(View.VISIBLE);
        screenshotLayout.setVisibility(View.VISIBLE);
        cropLayout.setVisibility(View.GONE);
    }


    private void toggleGuidelines(View grid) {
        // Flips the crop grid between ON and OFF; any other guideline value is switched to ON.
        this.cropImageView.setGuidelines(this.cropImageView.getGuidelines() == CropImageView.Guidelines.ON ? CropImageView.Guidelines.OFF : CropImageView.Guidelines.ON);
    }

    private void cancelCrop(View view) {
        screenshotLayout.setVisibility(View.VISIBLE);
        cropLayout.setVisibility(View.GONE);
    }



    /**
     * Decodes the file at screenshotPath as ARGB_8888. Any exception is logged and null is
     * returned.
     */
    public final Bitmap loadBitmap() {
        try (FileInputStream inputStream = new FileInputStream(new File(screenshotPath))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity " + "loadImage : ", e);
            return null;
        }
    }

    @Override
    public void finish() {
        // Every close path ends here, so dialogShowing is cleared and the task removed whichever
        // action closes the dialog.
        ScreenshotUtil.dialogShowing = false;
        finishAndRemoveTask();
    }


    @Override
    public void onUpdate() {
        // Called through ScreenshotUtil.dialogCallback, which onCreate points at this activity.
        finish();
    }



    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Asks the system to close open system dialogs so the screenshot overlay is not covered.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        setContentView(R.layout.dialog_screenshot_taken);
        ScreenshotUtil.dialogCallback = this;

        screenshotPath = getIntent().getStringExtra("ssname");

        try {

            ImageView pinchZoomHint = findViewById(R.id.iv_dialog_screenshot_show_zoom);
            Boolean show = (Boolean) ScreenshotUtil.getPref(this, "SHOWED_PINCH_ZOOM");
            // The hint appears only when the stored value is present and false. A missing value is
            // treated as already shown.
            if(show != null && show == false) {
                pinchZoomHint.setVisibility(View.VISIBLE);
                pinchZoomHint.setOnTouchListener((view, motionEvent) -> handlePinchHint(view, motionEvent));
            }

            screenshotImage = findViewById(R.id.iv_dialog_screenshot);
            screenshotImage.setImageBitmap(loadBitmap());

            Boolean purchased = (Boolean) ScreenshotUtil.getPref(this, "PURCHASED");
            // Ads load only when the purchase flag is present and false, so a missing value shows
            // no ad.
            if(purchased != null && !purchased) {
                loadAd();
            }

            Boolean appRated = (Boolean) ScreenshotUtil.getPref(this, "APP_RATED");
            if (!appRated) {
                try {
                    // Counts dialog showings. Stored values below 7 are incremented and saved, and
                    // from 7 on the rate dialog appears each time without further counting.
                    // Example: a stored 6 is saved as 7 with no prompt, and the next showing sees
                    // 7 and opens the dialog.
                    int screenshotTakenCount = (Integer) ScreenshotUtil.getPref(this, "SS_TAKEN_TIMER");
                    if (screenshotTakenCount >= 7) {
                        RateAppDialog rate = new RateAppDialog(this);
                        rate.show();
                    } else ScreenshotUtil.putPref(this, "SS_TAKEN_TIMER", ++screenshotTakenCount);
                } catch (Exception e) {
                    ScreenshotUtil.logException("ERROR IN " + "MainActivity IN " + "onBackPressed", e);
                }

            }

            cropLayout = findViewById(R.id.lin_screenshot_popup_ss_crop);
            screenshotLayout = findViewById(R.id.lin_screenshot_popup_ss_ss);
            findViewById(R.id.iv_dialog_screenshot_close).setOnClickListener(this::closeDialog);
            findViewById(R.id.iv_dialog_screenshot_delete).setOnClickListener(this::deleteScreenshotFile);
            findViewById(R.id.iv_dialog_screenshot_share).setOnClickListener(this::shareScreenshot);
            findViewById(R.id.iv_dialog_screenshot_crop).setOnClickListener(v -> startCrop(v));

            ImageView undo = findViewById(R.id.iv_dialog_screenshot_undo);
            undo.setOnClickListener(v -> undoCrop(undo, v));

            cropImageView = findViewById(R.id.iv_dialog_screenshot_cropped);
            cropImageView.setOnCropImageCompleteListener((view, result) -> onCropComplete(view, result));

            ImageView confirm = findViewById(R.id.iv_dialog_screenshot_crop_done);
            confirm.setOnClickListener(view -> confirmCrop(undo, view));

            findViewById(R.id.iv_dialog_screenshot_crop_grid).setOnClickListener(view -> toggleGuidelines(view));
            findViewById(R.id.iv_dialog_screenshot_crop_cancel).setOnClickListener(view -> cancelCrop(view));

            // Set only after every view is wired. Any exception above skips this line and finishes
            // the dialog.
            ScreenshotUtil.dialogShowing = true;

        }
        catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity " + "file not exist", e);
            finish();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView != null)
            adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Reloads on every resume, so the image always matches the file at the current
        // screenshotPath.
        screenshotImage.setImageBitmap(loadBitmap());

        if(adView != null)
            adView.resume();
    }




    /**
     * Moves the file to a newly built path, stores the absolute path, and overwrites the file with
     * the given bitmap as JPEG at quality 100. If the rename fails, nothing is written and
     * screenshotPath is unchanged.
     */
    public final void saveCroppedBitmap(Bitmap cropped) {
        File newFile = new File(ScreenshotUtil.buildFilePath(getApplicationContext()));
        File oldFile = new File(screenshotPath);
        if(oldFile.renameTo(newFile)) {
            screenshotPath = newFile.getAbsolutePath();
            ScreenshotUtil.recreateFragment = true;
            try (FileOutputStream out = new FileOutputStream(new File(screenshotPath))) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity IN " + "setOnCropImageCompleteListener", e);
            }
        }
    }


    public final void loadAd() {

        adView = findViewById(R.id.adView2);
        adView.loadAd(new AdRequest.Builder().build());

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    dynamicAdLayout();
                } catch (Exception e) {
                    ScreenshotUtil.logException("ERROR IN " + "ShowDialogActivity IN " + "onAdLoaded", e);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Codes 0, 1 and 2 are logged by name. Every other code is logged with the last
                // label.
                switch (adError.getCode()) {
                    case 0: {
                        ScreenshotUtil.logInfo("APP " + "AD" + " " + "LOAD FAILED" + " : " + "INTERNAL_ERROR");
                        break;
                    }
                    case 1: {
                        ScreenshotUtil.logInfo("APP " + "AD" + " " + "LOAD FAILED" + " : " + "INVALID_REQUEST");
                        break;
                    }
                    case 2: {
                        ScreenshotUtil.logInfo("APP " + "AD" + " " + "LOAD FAILED" + " : " + "NETWORK_ERROR");
                        break;
                    }
                    default: {
                        ScreenshotUtil.logInfo("APP " + "AD" + " " + "LOAD FAILED" + " : " + "NO_FILL");
                        break;
                    }
                }
            }
        });

    }



    /**
     * Waits for a layout pass after the ad loads to read the ad's height, then pushes the
     * screenshot layout down by that many pixels. Example: a 150 px ad gives a 150 px top margin.
     * The listener removes itself, so each registration adjusts the layout once.
     */
    private void dynamicAdLayout() {
        adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int adHeight = adView.getHeight();
                ScreenshotUtil.logInfo("Ad " + "LOADED" + " : " + "Ad" + " " + "HEIGHT" + " : " + adHeight);

                // Fresh params replace the layout's old ones, so any other margins or rules it had
                // are dropped.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, adHeight, 0, 0);
                View layout = findViewById(R.id.rel_screenshot_popup_ss);
                layout.setLayoutParams(layoutParams);

                adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

}

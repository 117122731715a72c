/*
 * Shows one saved screenshot, named by the "ssname" extra, and lets the user close, delete, share
 * or crop it and undo crops. The file on disk is the source of truth: loadBitmap decodes
 * screenshotPath on every refresh. Each edit renames the old file to a new path from
 * ScreenshotUtil.buildFilePath, writes a JPEG there and updates screenshotPath. Crop done pushes
 * the current decoded image onto undoStack and requests an asynchronous crop, whose result
 * onCropComplete writes. Undo pops the newest image and writes it back the same way. Static flags
 * in ScreenshotUtil tell the rest of the app that the dialog is open or that the list changed.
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import app.ScreenshotUtil;
import app.screenshot.list.ScreenshotsFragment;
import com.lanvitix.screenshotquick.services.WidgetService;

import com.lanvitix.screenshotquick.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.folderchooser.RateAppDialog;

import androidx.appcompat.app.AppCompatActivity;

import app.screenshot.callback.Updatable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Shows one saved screenshot with close, delete, share, crop and undo actions. It also closes
 * itself through onUpdate() when ScreenshotUtil calls the dialogCallback registered in onCreate.
 */
public class ScreenshotTakenActivity extends AppCompatActivity implements Updatable {

    public ImageView screenshotView;
    /**
     * Changes after every successful rename in onCropComplete and writeBitmapToFile, so read it
     * afresh rather than keeping a copy.
     */
    public String screenshotPath;
    /**
     * Stays null when PURCHASED is true or missing, which is why onResume and onPause check it.
     */
    public AdView adView = null;
    /**
     * Only one of these is visible at a time: crop shows cropPanel, while crop done and cancel
     * show screenshotPanel.
     */
    public LinearLayout cropPanel, screenshotPanel;
    public CropImageView cropView;
    /**
     * Images decoded just before each crop, newest last; it grows by one per crop done and shrinks
     * by one per undo.
     */
    public final ArrayList<Bitmap> undoStack = new ArrayList<>();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        //close system dialogs
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        //inflate and set content view
        setContentView(R.layout.activity_screenshot_taken);

        //set the close callback
        ScreenshotUtil.dialogCallback = this;

        //get ss path
        screenshotPath = getIntent().getStringExtra("ssname");

        //try to load bitmap
        try {
            //get pinch zoom image view
            ImageView pinchZoom = findViewById(R.id.iv_dialog_screenshot_show_zoom);
            //check if we have to show it
            Boolean showedPinchZoom = (Boolean) ScreenshotUtil.getPref(this, "SHOWED_PINCH_ZOOM");
            // The hint shows only when the pref exists and is false; an unset pref hides it.
            if (showedPinchZoom != null && !showedPinchZoom) {
                pinchZoom.setVisibility(View.VISIBLE);
                //listen for touches
                pinchZoom.setOnTouchListener((v, event) -> onZoomTouch(v, event));
            }

            //get and config view
            screenshotView = findViewById(R.id.iv_dialog_screenshot);
            //set ss
            screenshotView.setImageBitmap(loadBitmap());

            //load banner - if required
            Boolean purchased = (Boolean) ScreenshotUtil.getPref(this, "PURCHASED");
            // Same null rule as the hint: with no stored PURCHASED value no banner is requested.
            if (purchased != null && !purchased) {
                adView = new AdView(this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The banner joins the layout only after an ad has loaded, so a failed
                        // request leaves no empty slot.
                        addAdView();
                    }
                });
                adView.loadAd(new AdRequest.Builder().build());
            }

            //check app rated - show message
            Boolean appRated = (Boolean) ScreenshotUtil.getPref(this, "APP_RATED");
            // Each opening adds one to the counter until it reaches 7; from then on, while
            // APP_RATED is false, every opening shows the rate dialog and the counter stops
            // growing. Example: a stored 6 becomes 7, and the next opening shows the dialog.
            if (!appRated) {
                try {
                    int ssTakenCount = (Integer) ScreenshotUtil.getPref(this, "SS_TAKEN_TIMER");
                    if (ssTakenCount >= 7) {
                        RateAppDialog rateAppDialog = new RateAppDialog(this);
                        rateAppDialog.show();
                    } else {
                        ScreenshotUtil.putPref(this, "SS_TAKEN_TIMER", ssTakenCount + 1);
                    }
                } catch (Exception e) {
                    // An unset counter fails the Integer-to-int unboxing and lands here, so it is
                    // only logged and no prompt is shown.
                    ScreenshotUtil.logException("ERROR IN MainActivity IN onBackPressed", e);
                }
            }

            //find panels
            cropPanel = findViewById(R.id.lin_screenshot_popup_ss_crop);
            screenshotPanel = findViewById(R.id.lin_screenshot_popup_ss_ss);

            //set close click
            findViewById(R.id.iv_dialog_screenshot_close)
                    .setOnClickListener(v -> onCloseClick(v));

            //set delete click
            findViewById(R.id.iv_dialog_screenshot_delete)
                    .setOnClickListener(v -> onDeleteClick(v));

            //set share click
            findViewById(R.id.iv_dialog_screenshot_share)
                    .setOnClickListener(v -> onShareClick(v));

            //set crop click
            findViewById(R.id.iv_dialog_screenshot_crop)
                    .setOnClickListener(v -> onCropClick(v));

            // The undo view is passed to the undo and crop-done handlers so they can show or hide
            // it.
            ImageView undoView = findViewById(R.id.iv_dialog_screenshot_undo);
            //set undo click
            undoView.setOnClickListener(v -> onUndoClick(undoView, v));

            //set crop panel
            cropView = findViewById(R.id.iv_dialog_screenshot_cropped);
            // Receives the result of the getCroppedImageAsync call made in onCropDoneClick.
            cropView.setOnCropImageCompleteListener((v, r) -> onCropComplete(v, r));

            //set crop done
            ImageView cropDone = findViewById(R.id.iv_dialog_screenshot_crop_done);
            cropDone.setOnClickListener(v -> onCropDoneClick(undoView, v));

            //set crop grid
            findViewById(R.id.iv_dialog_screenshot_crop_grid)
                    .setOnClickListener(v -> onGridToggleClick(v));

            //set crop cancel
            ImageView cropCancel = findViewById(R.id.iv_dialog_screenshot_crop_cancel);
            // Cancel only swaps the panels back; undoStack and the file are left as they were.
            cropCancel.setOnClickListener(v -> showScreenshotPanel(v));

            //set dialog is opened
            ScreenshotUtil.dialogShowing = true;

        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN ShowDialogActivity file not exist", e);
            finish();
        }
    }

    /**
     * The hint is hidden on its first touch, and the stored pref keeps it from showing again.
     * Returning false leaves the event unconsumed.
     */
    private boolean onZoomTouch(View view, MotionEvent event) {
        view.setVisibility(View.GONE);
        ScreenshotUtil.putPref(this, "SHOWED_PINCH_ZOOM", true);
        return false;
    }

    private void addAdView() {
        //find container and add adview
        LinearLayout linearLayout = findViewById(R.id.linScreenshotPopupMain);
        linearLayout.addView(adView, 0); // first child, on top
    }

    private void showScreenshotPanel(View view) {
        screenshotPanel.setVisibility(View.VISIBLE);
        cropPanel.setVisibility(View.GONE);
    }

    /**
     * Recycling frees the pixel memory before closing. If the drawable is null or not a
     * BitmapDrawable the exception is only printed, and finish still runs.
     */
    private void onCloseClick(View view) {
        try {
            ((BitmapDrawable) screenshotView.getDrawable()).getBitmap().recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void onDeleteClick(View view) {
        //delete file
        File deleteFile = new File(screenshotPath);
        // The shared list and flags change only if the file was really deleted; the activity
        // closes either way.
        if (deleteFile.delete()) {
            ScreenshotUtil.pathList.remove(screenshotPath);
            ScreenshotUtil.recreateFragment = true;
            if (ScreenshotUtil.listener != null) {
                ScreenshotUtil.listener.onListEvent(ScreenshotsFragment.ListEvent.IS_DELETED);
            }
            ScreenshotUtil.screenshotAvailable = false;
            ScreenshotUtil.showLongToast(this, getString(R.string.toastScreenshot) + " " + getString(R.string.toastsDeleted));
            //if we have to hide floating btn
            Boolean hideFb = (Boolean) ScreenshotUtil.getPref(getApplicationContext(), "SS_DELETE_HF");
            // When SS_DELETE_HF is true, deleting also stops the floating widget service.
            if (hideFb) {
                stopService(new Intent(getApplicationContext(), WidgetService.class));
            }
        }
        finish();
    }

    private void onShareClick(View view) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            // The content URI comes from FileProvider under this authority for the current
            // screenshotPath, so after a crop the edited file is the one shared.
            Uri uri = FileProvider.getUriForFile(this, "com.lanvitix.screenshotquick.provider", new File(this.screenshotPath));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sharingIntent, "Share screenshot using.."));
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN share", e);
        }
    }

    private void onCropClick(View view) {
        try {
            int minHW = 100;
            // Refused only when both sides are at most 100: a 90x90 image is refused, but an
            // 80x300 image can be cropped.
            if (screenshotView.getDrawable().getIntrinsicWidth() <= minHW &&
                    screenshotView.getDrawable().getIntrinsicHeight() <= minHW) {
                ScreenshotUtil.showLongToast(getApplicationContext(), getString(R.string.toastsImageIsTooSmall));
                return;
            }
            cropPanel.setVisibility(View.VISIBLE);
            screenshotPanel.setVisibility(View.GONE);
            // The crop view loads from the file, so it starts from the latest saved edit.
            cropView.setImageUriAsync(Uri.fromFile(new File(screenshotPath)));
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN share", e);
        }
    }

    private void onUndoClick(ImageView undoView, View view) {
        //get last index
        int undoIndex = undoStack.size() - 1;
        //get and set last bitmap
        if (undoStack.size() > 0) {
            // When the stack is empty undoIndex is -1, but it is used only inside this size check.
            // The popped image is written to a new path, as a crop is.
            writeBitmapToFile(undoStack.get(undoIndex));
            undoStack.remove(undoIndex);
        }
        // Also hides the button when there was nothing to pop.
        if (undoStack.size() == 0) {
            undoView.setVisibility(View.INVISIBLE);
        }
        // Reloads from the file so the view matches what is on disk; if the rename failed it shows
        // the unchanged file.
        screenshotView.setImageBitmap(loadBitmap());
    }

    private void onCropComplete(CropImageView v, CropImageView.CropResult r) {
        // The cropped image is shown at once, before the file is written.
        Bitmap bmp = r.getBitmap();
        //load cropped bitmap to background
        screenshotView.setImageBitmap(bmp);
        //get actual file
        File actualSs = null;
        try {
            actualSs = new File(screenshotPath).getAbsoluteFile();
            //rename actual screenshot
            File editedFile = new File(ScreenshotUtil.buildFilePath(getApplicationContext())).getAbsoluteFile();
            // The path moves and the JPEG is written only if the rename succeeds. The old path is
            // scanned so the media index drops it, and the new one so it gets picked up.
            if (actualSs.renameTo(editedFile)) {
                // The path moves right after the rename, so screenshotPath names the renamed file
                // even if the JPEG write below fails.
                screenshotPath = editedFile.getPath();
                ScreenshotUtil.recreateFragment = true;

                //write the edited ss
                try (FileOutputStream out = new FileOutputStream(editedFile)) {
                    //write bitmap to file
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    ScreenshotUtil.refreshMedia("AFTER CROP FOR DELETED", getApplicationContext(), actualSs.getAbsolutePath());
                    ScreenshotUtil.refreshMedia("AFTER CROP FOR NEW", getApplicationContext(), editedFile.getAbsolutePath());
                } catch (Exception e) {
                    ScreenshotUtil.logException("ERROR IN ShowDialogActivity IN setOnCropImageCompleteListener", e);
                }
            }
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN ShowDialogActivity IN setOnCropImageCompleteListener Outer Try", e);
        }
    }

    private void onCropDoneClick(ImageView undoView, View view) {
        //keep current bitmap for undo, then get cropped bitmap
        undoStack.add(loadBitmap());
        // Order matters: the current file is decoded onto undoStack before the crop is requested,
        // because onCropComplete overwrites the file with the crop.
        cropView.getCroppedImageAsync();
        undoView.setVisibility(View.VISIBLE);
        screenshotPanel.setVisibility(View.VISIBLE);
        cropPanel.setVisibility(View.GONE);
    }

    private void onGridToggleClick(View view) {
        //check guidelines current state
        CropImageView.Guidelines guidelines = cropView.getGuidelines();
        // Any state other than ON, including ON_TOUCH, switches to ON.
        if (guidelines == CropImageView.Guidelines.ON) {
            cropView.setGuidelines(CropImageView.Guidelines.OFF);
        } else {
            cropView.setGuidelines(CropImageView.Guidelines.ON);
        }
    }

    /**
     * Decodes a new ARGB_8888 bitmap on every call. It returns null when the file cannot be opened
     * or decoded, and the image view then shows nothing.
     */
    public final Bitmap loadBitmap() {
        Bitmap imageBitmap = null;
        try (FileInputStream streamIn = new FileInputStream(new File(screenshotPath))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            imageBitmap = BitmapFactory.decodeStream(streamIn, null, options);
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN ShowDialogActivity loadImage : ", e);
        }
        return imageBitmap;
    }

    @Override
    public void onResume() {
        super.onResume();

        //immersive fullscreen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        //set bitmap
        screenshotView.setImageBitmap(loadBitmap());
        // Pauses and resumes the banner together with the activity's lifecycle.
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    /**
     * Clears dialogShowing before closing. finishAndRemoveTask also removes the task from recents.
     */
    @Override
    public void finish() {
        //set dialog is closed
        ScreenshotUtil.dialogShowing = false;
        finishAndRemoveTask();
    }

    @Override
    public void onUpdate() {
        finish();
    }

    /**
     * Uses the same rename-then-write steps as onCropComplete, but only the new path is scanned
     * into media. If the rename fails, nothing is written and screenshotPath is kept.
     */
    public final void writeBitmapToFile(Bitmap bmp) {
        //rename actual screenshot
        File editedFile = new File(ScreenshotUtil.buildFilePath(getApplicationContext()));
        if (new File(screenshotPath).renameTo(editedFile)) {
            screenshotPath = editedFile.getAbsolutePath();
            ScreenshotUtil.recreateFragment = true;
            try (FileOutputStream out = new FileOutputStream(new File(screenshotPath))) {
                //write bitmap to file
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // Scanning the new path lets the media index pick up the restored image.
                ScreenshotUtil.refreshMedia("AFTER  UNDO", getApplicationContext(), screenshotPath);
            } catch (Exception e) {
                ScreenshotUtil.logException("ERROR IN ShowDialogActivity IN setOnCropImageCompleteListener", e);
            }
        }
    }
}

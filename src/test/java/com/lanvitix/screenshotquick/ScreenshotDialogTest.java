/*
 * Tests of the two activities that present a newly taken screenshot, ShowDialogActivity and
 * ScreenshotTakenActivity, with most tests looping over both so each class gets the same checks.
 * Each is opened through open, which passes the image path in the "ssname" extra. The checks cover
 * delete, sharing through the provider, crop and undo, the pinch hint, ads for unpaid users, close
 * and onUpdate, how the grid catches up afterwards, the rate counter and RateAppDialog. Inputs
 * such as SS_DELETE_HF, PURCHASED, SS_TAKEN_TIMER and APP_RATED are set as preferences through
 * ScreenshotUtil before each open. Results are read back from ScreenshotUtil statics, preferences,
 * public fields and shadows.
 */
package com.lanvitix.screenshotquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;
import app.folderchooser.RateAppDialog;
import app.screenshot.callback.ListCallbacks;
import app.screenshot.list.ScreenshotsFragment.ListEvent;

import com.lanvitix.screenshotquick.activities.ScreenshotTakenActivity;
import com.lanvitix.screenshotquick.activities.ShowDialogActivity;
import com.lanvitix.screenshotquick.services.WidgetService;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The screenshot dialog and its twin, each started by its own Intent, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotDialogTest {

    /**
     * ShowDialogActivity comes first, and several asserts single it out by comparing against that
     * class.
     */
    private static final List<Class<? extends Activity>> BOTH = List.of(ShowDialogActivity.class, ScreenshotTakenActivity.class);
    /**
     * The Robolectric application, used as context for preferences, files and the service and
     * vibrator shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private File image(String name, int w, int h) throws Exception {
        // Every image is plain green, written into the app's screenshot folder with the same fixed
        // last argument. Writing the same name again replaces the file.
        return TestSupport.writeImage(new File(ScreenshotUtil.getScreenshotDir(app), name), w, h, Color.GREEN, 1_000_000L);
    }

    private Activity open(Class<? extends Activity> cls, File file) {
        // setup() runs create, start and resume, so the views are ready when the activity is
        // returned.
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("ssname", file.getPath())).setup().get();
    }

    private static Object field(Activity a, String name) throws Exception {
        // getField only finds public fields; it is used for screenshotPath and adView.
        return a.getClass().getField(name).get(a);
    }

    private static void touch(View v, int action, float x) {
        // A single-pointer event at (x, 50) with times 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    private static boolean logged(String text) {
        // Searches every captured log message for the text; callers clear ShadowLog first.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        // When options is not null, decoding also fills outMimeType.
        return BitmapFactory.decodeStream(new FileInputStream(path), null, options);
    }

    @Test
    public void deleteRemovesTheFileTellsTheGridAndVibratesOrHidesTheButton() throws Exception {
        // MainActivity is launched first, so app state is in place before the screenshot
        // activities open.
        TestSupport.launch();
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        List<ListEvent> events = new ArrayList<>();
        // Records the list events that deletion reports.
        ScreenshotUtil.listener = new ListCallbacks() {
            public void setTopMargin(int topMargin) { }
            public void onListEvent(ListEvent e) { events.add(e); }
        };
        // Four rounds: SS_DELETE_HF off and on, for each class.
        for (boolean hide : new boolean[] {false, true}) {
            ScreenshotUtil.putPref(app, "SS_DELETE_HF", hide);
            for (Class<? extends Activity> cls : BOTH) {
                // The class name and flag make a distinct file for each round.
                File file = image(cls.getSimpleName() + hide + ".jpeg", 120, 120);
                ScreenshotUtil.pathList.add(file.getPath());
                ScreenshotUtil.screenshotAvailable = true;
                events.clear();
                Activity a = open(cls, file);
                a.findViewById(R.id.iv_dialog_screenshot_delete).performClick();
                // Delete removes the file and its pathList entry and clears screenshotAvailable.
                assertFalse(file.exists() || ScreenshotUtil.pathList.contains(file.getPath()) || ScreenshotUtil.screenshotAvailable);
                assertTrue(events.equals(List.of(ListEvent.IS_DELETED)) && a.isFinishing());
                boolean dialog = cls == ShowDialogActivity.class;
                // Vibration happens only with the flag on and only in ShowDialogActivity.
                assertEquals(hide && dialog, shadowOf(vibrator).isVibrating());
                Intent stopped = shadowOf(app).getNextStoppedService();
                // With the flag on, ScreenshotTakenActivity stops WidgetService instead; in every
                // other round no service is stopped, and getNextStoppedService returns null.
                assertEquals(hide && !dialog ? WidgetService.class.getName() : null, stopped == null ? null : stopped.getComponent().getClassName());
                TestSupport.settle(() -> false, 100);
            }
        }
    }

    /** The colour of each cell's thumbnail, once Picasso has filled them. */
    private static List<Integer> cells(Activity main) throws Exception {
        RecyclerView grid = main.findViewById(R.id.screenshots_recycler);
        // Lays out the grid so the visible cells exist as children.
        TestSupport.layout(grid);
        List<ImageView> thumbs = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) thumbs.add(grid.getChildAt(i).findViewById(R.id.img_screenshot_list_item));
        // Waits up to 3 s until every thumbnail holds a bitmap; the colours are read afterwards
        // either way.
        TestSupport.settle(() -> thumbs.stream().allMatch(t -> t.getDrawable() instanceof BitmapDrawable), 3000);
        List<Integer> colors = new ArrayList<>();
        // Each image is a single colour, so pixel (0, 0) identifies it.
        for (ImageView thumb : thumbs) colors.add(((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0));
        return colors;
    }

    @Test
    public void theGridCatchesUpWithADeleteAndCropsMadeWhileTheDialogIsInFront() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(TestSupport.screenshotsDir(), "g" + i + ".png");
            // Red, green and blue files, with the last argument falling per index so g0 shows
            // first in the grid.
            paths.add(TestSupport.writeImage(file, 120, 120, colors[i], 9_000_000L - i * 1000L).getPath());
        }
        ActivityController<? extends Activity> main = TestSupport.launch();
        assertEquals(List.of(Color.RED, Color.GREEN, Color.BLUE), cells(main.get()));
        // MainActivity is paused while the dialog is in front, as on a device, and catches up on
        // resume.
        main.pause();
        open(ShowDialogActivity.class, new File(paths.get(1))).findViewById(R.id.iv_dialog_screenshot_delete).performClick();
        main.resume();
        TestSupport.settle(() -> false, 300);
        assertEquals(List.of(paths.get(0), paths.get(2)), ScreenshotUtil.pathList);
        // g1 is gone from both the list and the grid, leaving red and blue.
        assertEquals(List.of(Color.RED, Color.BLUE), cells(main.get()));

        for (Class<? extends Activity> cls : BOTH) {
            // Each round crops the second entry. The crop goes to the front and the old file
            // leaves the list, so in the next round the previous crop is the entry kept.
            String kept = ScreenshotUtil.pathList.get(0), old = ScreenshotUtil.pathList.get(1);
            main.pause();
            Activity a = open(cls, new File(old));
            a.findViewById(R.id.iv_dialog_screenshot_crop).performClick();
            CropImageView cropper = a.findViewById(R.id.iv_dialog_screenshot_cropped);
            // Waits up to 5 s until the cropper has laid out a crop window.
            assertTrue(TestSupport.settle(() -> !cropper.getCropRect().isEmpty(), 5000));
            a.findViewById(R.id.iv_dialog_screenshot_crop_done).performClick();
            TestSupport.settle(() -> false, 100);
            a.findViewById(R.id.iv_dialog_screenshot_close).performClick();
            main.resume();
            TestSupport.settle(() -> false, 300);
            // The new crop path comes first and kept second; the grid still shows 2 cells.
            assertEquals(List.of((String) field(a, "screenshotPath"), kept), ScreenshotUtil.pathList);
            assertEquals(2, cells(main.get()).size());
        }
    }

    @Test
    public void shareOffersTheFileThroughTheProvider() throws Exception {
        TestSupport.launch();
        File file = image("s.jpeg", 120, 120);
        for (Class<? extends Activity> cls : BOTH) {
            Activity a = open(cls, file);
            a.findViewById(R.id.iv_dialog_screenshot_share).performClick();
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The URI is the provider authority, then "external", then the file's place under
            // external storage.
            assertEquals("content://com.lanvitix.screenshotquick.provider/external/Pictures/Screenshots/s.jpeg",
                    String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void cropCutsTheMovedWindowIntoANewFileAndUndoRestoresIt() throws Exception {
        TestSupport.launch();
        for (Class<? extends Activity> cls : BOTH) {
            // A 100 by 100 image is too small to crop, so only a toast shows and the crop panel
            // stays hidden.
            Activity small = open(cls, image("small.jpeg", 100, 100));
            small.findViewById(R.id.iv_dialog_screenshot_crop).performClick();
            assertEquals("Image is too small", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, small.findViewById(R.id.lin_screenshot_popup_ss_crop).getVisibility());

            // big.png is written again each round, because the crop below deletes it.
            File file = image("big.png", 200, 100);
            Activity a = open(cls, file);
            View cropPanel = a.findViewById(R.id.lin_screenshot_popup_ss_crop), shotPanel = a.findViewById(R.id.lin_screenshot_popup_ss_ss);
            ImageView shown = a.findViewById(R.id.iv_dialog_screenshot), undo = a.findViewById(R.id.iv_dialog_screenshot_undo);
            CropImageView cropper = a.findViewById(R.id.iv_dialog_screenshot_cropped);
            View crop = a.findViewById(R.id.iv_dialog_screenshot_crop), grid = a.findViewById(R.id.iv_dialog_screenshot_crop_grid);

            crop.performClick();
            // Crop swaps the screenshot panel for the crop panel, and cancel swaps them back.
            assertEquals(List.of(View.VISIBLE, View.GONE), List.of(cropPanel.getVisibility(), shotPanel.getVisibility()));
            a.findViewById(R.id.iv_dialog_screenshot_crop_cancel).performClick();
            assertEquals(List.of(View.GONE, View.VISIBLE), List.of(cropPanel.getVisibility(), shotPanel.getVisibility()));

            crop.performClick();
            assertTrue(TestSupport.settle(() -> !cropper.getCropRect().isEmpty(), 5000));
            // The grid button toggles guidelines: ON after the first click, OFF after the second.
            grid.performClick();
            CropImageView.Guidelines on = cropper.getGuidelines();
            grid.performClick();
            assertEquals(List.of(CropImageView.Guidelines.ON, CropImageView.Guidelines.OFF), List.of(on, cropper.getGuidelines()));
            // Pressing at x 300 and dragging to 0 moves the crop window until its left edge is at
            // 0.
            touch(cropper, MotionEvent.ACTION_DOWN, 300);
            touch(cropper, MotionEvent.ACTION_MOVE, 0);
            touch(cropper, MotionEvent.ACTION_UP, 0);
            assertEquals(0, cropper.getCropRect().left);

            a.findViewById(R.id.iv_dialog_screenshot_crop_done).performClick();
            // Done hides the crop panel, shows the screenshot again and offers undo.
            assertEquals(List.of(View.GONE, View.VISIBLE, View.VISIBLE), List.of(cropPanel.getVisibility(), shotPanel.getVisibility(), undo.getVisibility()));
            TestSupport.settle(() -> false, 100);
            String cropped = (String) field(a, "screenshotPath");
            // The crop is saved as a new JPEG and the original PNG is removed.
            assertTrue(cropped.endsWith(".jpeg") && !file.exists());
            BitmapFactory.Options jpeg = new BitmapFactory.Options();
            Bitmap written = decode(cropped, jpeg);
            // The moved window keeps its size, so the saved crop is 160 by 80 of the 200 by 100
            // source, and the shown image matches.
            assertEquals(List.of("image/jpeg", 160, 80), List.of(jpeg.outMimeType, written.getWidth(), written.getHeight()));
            assertEquals(160, shown.getDrawable().getIntrinsicWidth());

            a.findViewById(R.id.iv_dialog_screenshot_undo).performClick();
            // Undo writes back a full-size file under a new path, 200 px wide again, and hides the
            // undo button.
            String restored = (String) field(a, "screenshotPath");
            assertNotEquals(cropped, restored);
            assertEquals(200, decode(restored, null).getWidth());
            assertEquals(200, shown.getDrawable().getIntrinsicWidth());
            assertEquals(View.INVISIBLE, undo.getVisibility());
        }
    }

    @Test
    public void openShowsTheHintAsksUnpaidForAnAdAndCloseOrOnUpdateFinish() throws Exception {
        TestSupport.launch();
        File file = image("a.jpeg", 200, 150);
        for (Class<? extends Activity> cls : BOTH) {
            // Each round starts with the hint not yet seen and the app unpaid.
            ScreenshotUtil.putPref(app, "SHOWED_PINCH_ZOOM", false);
            ScreenshotUtil.putPref(app, "PURCHASED", false);
            ShadowLog.clear();
            Activity a = open(cls, file);
            assertTrue(ScreenshotUtil.dialogShowing);
            View hint = a.findViewById(R.id.iv_dialog_screenshot_show_zoom);
            assertEquals(View.VISIBLE, hint.getVisibility());
            // Any touch on the hint hides it.
            touch(hint, MotionEvent.ACTION_DOWN, 10);
            assertEquals(View.GONE, hint.getVisibility());
            // Unpaid users get an ad view. Under test only ShowDialogActivity is checked for the
            // logged load failure.
            assertTrue(field(a, "adView") != null);
            TestSupport.settle(() -> false, 100);
            assertTrue(cls != ShowDialogActivity.class || logged("LOAD FAILED : NO_FILL"));
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.linScreenshotPopupMain)).getChildCount());
            Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_dialog_screenshot)).getDrawable()).getBitmap();
            assertEquals(200, shown.getWidth());
            a.findViewById(R.id.iv_dialog_screenshot_close).performClick();
            // Close recycles the shown bitmap, finishes the activity and clears dialogShowing.
            assertTrue(shown.isRecycled() && a.isFinishing() && !ScreenshotUtil.dialogShowing);

            ScreenshotUtil.putPref(app, "PURCHASED", true);
            Activity b = open(cls, file);
            assertEquals(View.GONE, b.findViewById(R.id.iv_dialog_screenshot_show_zoom).getVisibility());
            // With PURCHASED set there is no ad view. The activity registers itself as
            // ScreenshotUtil.dialogCallback, and onUpdate closes it the same way close does.
            assertNull(field(b, "adView"));
            assertSame(b, ScreenshotUtil.dialogCallback);
            ScreenshotUtil.dialogCallback.onUpdate();
            assertTrue(b.isFinishing() && !ScreenshotUtil.dialogShowing);
        }
    }

    @Test
    public void rateCounterCountsOpeningsUntilTheDialogShowsFromSeven() throws Exception {
        TestSupport.launch();
        File file = image("r.jpeg", 120, 120);
        for (Class<? extends Activity> cls : BOTH) {
            // From 6, an opening raises the count to 7 but shows no prompt. The next opening, with
            // 7 stored, shows RateAppDialog and leaves the count at 7.
            ScreenshotUtil.putPref(app, "SS_TAKEN_TIMER", 6);
            open(cls, file);
            assertEquals(7, ScreenshotUtil.getPref(app, "SS_TAKEN_TIMER"));
            assertNull(ShadowDialog.getLatestDialog());
            open(cls, file);
            Dialog rate = ShadowDialog.getLatestDialog();
            assertTrue(rate instanceof RateAppDialog && rate.isShowing());
            assertEquals(7, ScreenshotUtil.getPref(app, "SS_TAKEN_TIMER"));
            rate.dismiss();

            // Clears the recorded dialog so the null check below looks only at this opening.
            ShadowDialog.reset();
            ScreenshotUtil.putPref(app, "APP_RATED", true);
            ScreenshotUtil.putPref(app, "SS_TAKEN_TIMER", 3);
            // Once rated, an opening neither shows the prompt nor changes the count.
            open(cls, file);
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(3, ScreenshotUtil.getPref(app, "SS_TAKEN_TIMER"));
            // Restored so the next class starts unrated.
            ScreenshotUtil.putPref(app, "APP_RATED", false);
        }
    }

    private int id(String name) {
        // Looks up view ids by name, so the star views can be reached through the "one" to "five"
        // pattern.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private Dialog ratePrompt(File file) {
        // Unrated with the count at 7, so opening ShowDialogActivity shows the prompt, as the
        // previous test shows.
        ScreenshotUtil.putPref(app, "APP_RATED", false);
        ScreenshotUtil.putPref(app, "SS_TAKEN_TIMER", 7);
        open(ShowDialogActivity.class, file);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void starsMarkTheAppRatedThankAndCloseHighOnesAskPlayForAReview() throws Exception {
        TestSupport.launch();
        File file = image("r.jpeg", 120, 120);
        String[] n = {"one", "two", "three", "four", "five"};
        for (int star = 0; star < 5; star++) {
            Dialog rate = ratePrompt(file);
            ShadowLog.clear();
            // Any star marks the app rated. Stars up to the clicked one show: clicking "three"
            // shows one to three and hides four and five.
            rate.findViewById(id("img_app_rate_star_border_" + n[star])).performClick();
            assertEquals(true, ScreenshotUtil.getPref(app, "APP_RATED"));
            for (int i = 0; i < 5; i++) assertEquals(i <= star ? View.VISIBLE : View.INVISIBLE, rate.findViewById(id("img_app_rate_star_" + n[i])).getVisibility());
            TestSupport.settle(() -> false, 300);
            assertEquals(View.VISIBLE, rate.findViewById(R.id.txt_app_rate_thanks).getVisibility());
            // Star indexes 3 and 4, that is four or five stars, count as high.
            boolean high = star >= 3;
            TestSupport.settle(() -> false, 200);
            // About half a second after the click, low ratings still show the prompt while high
            // ones have already closed it. All end closed, and only high ones log "IAR ERROR".
            assertEquals(!high, rate.isShowing());
            assertTrue(TestSupport.settle(() -> !rate.isShowing() && high == logged("IAR ERROR"), 3000));
        }

        Dialog later = ratePrompt(file);
        later.findViewById(R.id.btn_dialog_app_rater_later).performClick();
        assertFalse(later.isShowing());
        // Later closes the prompt, resets the count to 0 and leaves the app unrated.
        assertEquals(List.of(0, false), List.of(ScreenshotUtil.getPref(app, "SS_TAKEN_TIMER"), ScreenshotUtil.getPref(app, "APP_RATED")));

        Dialog never = ratePrompt(file);
        never.findViewById(R.id.btn_dialog_app_rater_never).performClick();
        assertFalse(never.isShowing());
        // Never closes the prompt and marks the app rated, so it is not shown again.
        assertEquals(true, ScreenshotUtil.getPref(app, "APP_RATED"));
    }
}

/*
 * Robolectric tests that drive MainActivity's colour and donate buttons and check what the colour
 * picker and donation screens do. start() empties c_2's static collections before each launch, so
 * a test only sees the products and purchases it adds itself. open() taps a toolbar button, waits,
 * and returns the fragment now in the main container. The tests then read preferences, toolbar
 * visibility, toasts and the next started activity to confirm saving, going back, buying and
 * consuming.
 */
package com.lanvitix.screenshotquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ScreenshotUtil;
import app.billing.purchase.c_2;
import app.screenshot.callback.ActionListener;
import app.screenshot.list.ColorPickerFragment;
import app.screenshot.list.DonationFragment;
import app.screenshot.list.ScreenshotsFragment;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanvitix.screenshotquick.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorDonationTest {

    /**
     * c_2's fields are static, so they would carry over from earlier tests without this reset.
     */
    private static MainActivity start() throws Exception {
        c_2.products.clear();
        c_2.purchases.clear();
        c_2.nextPurchase = null;
        return (MainActivity) TestSupport.launch().get();
    }

    /**
     * settle gets a condition that never holds, so it runs for its full 500 before the container
     * is read.
     */
    private static Fragment open(MainActivity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        TestSupport.settle(() -> false, 500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main_container);
    }

    private static Fragment current(MainActivity activity) throws Exception {
        TestSupport.settle(() -> false, 300);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main_container);
    }

    /**
     * Only ACTION_DOWN is sent, with no UP, so the picker has to respond to the down event alone.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * The preview's background is a GradientDrawable, and getColors returns its colour stops in
     * order.
     */
    private static int[] previewColors(View root, int id) {
        return ((GradientDrawable) ((ImageView) root.findViewById(id)).getBackground()).getColors();
    }

    private static Bitmap box(ImageView colorBox) {
        return ((BitmapDrawable) colorBox.getDrawable()).getBitmap();
    }

    @Test
    public void colourPickerSamplesUnderTheFingerAndOkaySavesAndPushesToTheWidget() throws Exception {
        MainActivity activity = start();
        // These preferences are written after launch but before the picker opens, so the picker
        // reads them.
        ScreenshotUtil.putPref(activity, "OVERLAY_COLOR", 0xFF00FF00);
        ScreenshotUtil.putPref(activity, "SELECTION_LINE_X", 160);
        ScreenshotUtil.putPref(activity, "SELECTION_LINE_Y", 100);
        List<Integer> pushed = new ArrayList<>();
        // widgetRunning is set to true and screenshotCallback records every setColor call, so the
        // test can count what the picker pushes on Okay.
        ScreenshotUtil.widgetRunning = true;
        ScreenshotUtil.screenshotCallback = new ActionListener() {
            public void onFolderCreated(File folder) { }
            public void onCaptureResult(Intent data, boolean isResult) { }
            public void finishSelection() { }
            public void setColor(int color) { pushed.add(color); }
        };

        Fragment picker = open(activity, R.id.btn_main_color);
        assertTrue(picker instanceof ColorPickerFragment);
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        assertEquals("Widget Color", activity.titleView.getText().toString());
        View root = picker.getView();
        ImageView colorBox = root.findViewById(R.id.iv_change_color_colorbox);
        // The crosshair pairs in the comments, (160,100) to (30,20) and (80,50) to (15,10), scale
        // by the same factor on each axis. Halving the view point halves the bitmap point.
        assertEquals(320, colorBox.getWidth());
        assertEquals(200, colorBox.getHeight());
        assertArrayEquals(new int[]{0xFF00FF00, 0xFF008000, 0xFF00FF00},
                previewColors(root, R.id.iv_change_color_selected_color));
        // Saved crosshair at view (160, 100) is bitmap (30, 20): its arms are blue, the gap is not.
        Bitmap bitmap = box(colorBox);
        // The pixel at the crosshair's centre is the gap between the arms, so it holds the colour
        // underneath the crosshair.
        int placeholder = bitmap.getPixel(30, 20);
        // Row 20 is the saved crosshair's horizontal arm; x values 2 and 55 lie on either side of
        // the gap.
        assertEquals(0xFF0000FF, bitmap.getPixel(2, 20));
        assertEquals(0xFF0000FF, bitmap.getPixel(55, 20));
        assertNotEquals(0xFF0000FF, placeholder);

        touch(colorBox, 80, 50); // away from the crosshair: the plain placeholder colour
        int plain = ((ColorPickerFragment) picker).overlayColor;
        // The chosen colour is the bitmap pixel with its alpha forced to opaque, which is why the
        // expected value is placeholder | 0xFF000000.
        assertEquals(placeholder | 0xFF000000, plain);
        assertArrayEquals(new int[]{plain, ((ColorPickerFragment) picker).darkenColor(plain), plain},
                previewColors(root, R.id.iv_change_color_selected_color_light));
        bitmap = box(colorBox); // crosshair moved to bitmap (15, 10)
        // After the touch, (15,35) lies on the vertical arm at column 15, and the old horizontal
        // arm at row 20 has been erased.
        assertEquals(0xFF0000FF, bitmap.getPixel(15, 35));
        assertNotEquals(0xFF0000FF, bitmap.getPixel(2, 20));

        // x = 0 is on the box's edge, so overlayColor keeps the value from the touch before.
        touch(colorBox, 0, 50); // edge touches are ignored
        assertEquals(plain, ((ColorPickerFragment) picker).overlayColor);
        // y = 50 maps to bitmap row 10, the row of the horizontal arm drawn by the touch at
        // (80,50).
        touch(colorBox, 250, 50); // on the crosshair's arm: the colour under it, not the line
        int onLine = ((ColorPickerFragment) picker).overlayColor;
        assertEquals(plain, onLine);

        // Okay stores the colour and the last touch in view pixels, (250,50), not bitmap pixels.
        // It pushes exactly one colour and returns to the grid with the back arrow hidden.
        root.findViewById(R.id.iv_change_color_okay).performClick();
        assertEquals(onLine, ScreenshotUtil.getPref(activity, "OVERLAY_COLOR"));
        assertEquals(250, ScreenshotUtil.getPref(activity, "SELECTION_LINE_X"));
        assertEquals(50, ScreenshotUtil.getPref(activity, "SELECTION_LINE_Y"));
        assertEquals(List.of(onLine), pushed);
        assertTrue(current(activity) instanceof ScreenshotsFragment);
        assertEquals(View.INVISIBLE, activity.backButton.getVisibility());
    }

    @Test
    public void colourPickerBackReturnsWithoutSaving() throws Exception {
        MainActivity activity = start();
        Fragment picker = open(activity, R.id.btn_main_color);
        touch(picker.getView().findViewById(R.id.iv_change_color_colorbox), 80, 50);
        // The touch changes only the fragment's field; the preference still holds the default.
        assertNotEquals(0xFF1E88E5, ((ColorPickerFragment) picker).overlayColor);
        activity.onBackPressed();
        assertTrue(current(activity) instanceof ScreenshotsFragment);
        // Back leaves both the colour and the crosshair preferences at the defaults from
        // setDefaults.
        assertEquals(0xFF1E88E5, ScreenshotUtil.getPref(activity, "OVERLAY_COLOR"));
        assertEquals(0, ScreenshotUtil.getPref(activity, "SELECTION_LINE_Y"));
        assertEquals(View.INVISIBLE, activity.backButton.getVisibility());
    }

    @Test
    public void donationWithoutSkusDisablesTheOptionsAndBackRestoresTheToolbar() throws Exception {
        MainActivity activity = start();
        // start() cleared c_2.purchases, so the history check stored false.
        assertEquals(false, ScreenshotUtil.getPref(activity, "PURCHASED"));
        DonationFragment donation = (DonationFragment) open(activity, R.id.btn_main_donate);
        assertEquals("Donation", activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        // The donate button is INVISIBLE, not GONE, while the donation screen shows, and back sets
        // it to VISIBLE again.
        assertEquals(View.INVISIBLE, activity.donateButton.getVisibility());
        assertEquals(View.VISIBLE, donation.notAvailableText.getVisibility());
        // With no products listed, every option is dimmed to alpha 0.5 and made unclickable;
        // layout50 and layout300 are the ones checked here.
        assertEquals(0.5f, donation.layout50.getAlpha(), 0f);
        assertTrue(!donation.layout300.isClickable());
        assertEquals(View.GONE, donation.progressBar.getVisibility());
        activity.onBackPressed();
        assertTrue(current(activity) instanceof ScreenshotsFragment);
        assertEquals(View.VISIBLE, activity.donateButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.backButton.getVisibility());
        assertEquals("Screenshot Quick", activity.titleView.getText().toString());
    }

    @Test
    public void listedSkuShowsItsPriceAndItsPurchaseIsAcknowledgedAndRestartsTheApp() throws Exception {
        MainActivity activity = start();
        // Only the "com.squick.100" product is listed, and nextPurchase is set before the screen
        // opens.
        c_2.products.add(new SkuDetails("com.squick.100", "Coffee", "$2.00"));
        c_2.nextPurchase = new Purchase("com.squick.100", "token-1", 1, false);
        DonationFragment donation = (DonationFragment) open(activity, R.id.btn_main_donate);
        assertEquals(View.GONE, donation.notAvailableText.getVisibility());
        assertEquals(1f, donation.layout100.getAlpha(), 0f);
        assertEquals("Coffee $2.00", donation.price100Text.getText().toString());
        // layout50's product is not listed, so tapping it must leave c_2.purchases empty.
        donation.layout50.performClick(); // not listed: no price, no purchase
        TestSupport.settle(() -> false, 200);
        assertTrue(c_2.purchases.isEmpty());

        donation.layout100.performClick();
        // The wait ends as soon as the activity is finishing, or after 1000.
        TestSupport.settle(() -> activity.isFinishing(), 1000);
        assertEquals(1, c_2.purchases.size());
        assertTrue(c_2.purchases.get(0).e());
        assertEquals("Your support helps us a lot to develop more. Enjoy Ads free version.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // After a purchase, the activity finishes and MainActivity is the next activity started,
        // which relaunches the app.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseInHistoryShowsAdFreeAndTitleTapsConsumeIt() throws Exception {
        MainActivity plain = start();
        DonationFragment none = (DonationFragment) open(plain, R.id.btn_main_donate);
        // 31 taps on the title with no purchase give the "NOTHING TO CONSUME!" toast.
        for (int i = 0; i < 31; i++) none.titleView.performClick();
        TestSupport.settle(() -> false, 300);
        assertEquals("NOTHING TO CONSUME!", ShadowToast.getTextOfLatestToast());

        c_2.purchases.add(new Purchase("com.squick.50", "token-2", 1, true));
        // The app is launched again without start(), so the purchase added just above is still in
        // the history that sets PURCHASED.
        MainActivity activity = (MainActivity) TestSupport.launch().get();
        assertEquals(true, ScreenshotUtil.getPref(activity, "PURCHASED"));
        DonationFragment donation = (DonationFragment) open(activity, R.id.btn_main_donate);
        assertEquals(activity.getString(R.string.usingAdFreeVersion), donation.titleView.getText().toString());
        assertEquals(0.5f, donation.layout50.getAlpha(), 0f);
        // 30 taps leave the purchase in place; the 31st tap, below, consumes it.
        for (int i = 0; i < 30; i++) donation.titleView.performClick();
        TestSupport.settle(() -> false, 300);
        assertEquals(1, c_2.purchases.size());
        donation.titleView.performClick();
        TestSupport.settle(() -> activity.isFinishing(), 1000);
        // Consuming empties c_2.purchases, shows "CONSUMED!", and restarts MainActivity, the same
        // way a purchase does.
        assertTrue(c_2.purchases.isEmpty());
        assertEquals("CONSUMED!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

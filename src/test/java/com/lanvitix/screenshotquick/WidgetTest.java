/*
 * Drives the floating screenshot widget end to end under Robolectric. launch sets the overlay and
 * battery-exemption permissions and swaps the display manager's binder for a proxy that records
 * the virtual display's surface, so frame can paint a solid FRAME colour into it as if the screen
 * were mirrored. Projection plays the system's side of granted consent, and consent wraps it in
 * the extra the capture activities read. Tests switch the widget on, tap its button, answer the
 * started activities, then check the saved file, grid, toasts and button visibility. The shared
 * screen field is written by the proxy and read by frame, so a capture must create its display
 * before frame runs.
 */
package com.lanvitix.screenshotquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.HardwareRenderer;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RenderNode;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.Surface;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;

import com.lanvitix.screenshotquick.activities.BatteryOptimizationActivity;
import com.lanvitix.screenshotquick.activities.GetMediaProjectionActivity;
import com.lanvitix.screenshotquick.activities.MainActivity;
import com.lanvitix.screenshotquick.activities.ScreenCaptureActivity;
import com.lanvitix.screenshotquick.activities.ShowDialogActivity;
import com.lanvitix.screenshotquick.permissions.PermissionCheckActivityForBatteryOptimization;
import com.lanvitix.screenshotquick.permissions.PermissionCheckActivityForOverlay;
import com.lanvitix.screenshotquick.services.WidgetService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Opaque colour painted over the whole virtual screen; a saved shot is checked for it at a
     * corner pixel.
     */
    private static final int FRAME = 0xFF336699;
    /**
     * MainActivity's controller, kept so tests can pause, stop, restart and resume it.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity main;
    /**
     * Surface of the latest virtual display, set by the proxy in launch; null until a capture
     * creates one, and cleared by a test to wait for the next.
     */
    private Surface screen;

    /** The system side of a granted projection: stop() answers onStop, as the system does. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Stored by start and used by stop, so stop relies on start having run first.
         */
        IMediaProjectionCallback callback;
        public void start(IMediaProjectionCallback c) { callback = c; }
        /**
         * Calling back onStop is how the app learns the projection ended.
         */
        public void stop() throws RemoteException { callback.onStop(); }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback c) { }
        public void unregisterCallback(IMediaProjectionCallback c) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie c) { }
        public int getTaskId() { return -1; }
        public void setTaskId(int id) { }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int id) { }
    }

    private static Intent consent() {
        return consent(new Projection());
    }

    private static Intent consent(Projection projection) {
        // Puts the projection's binder under the extra key that MediaProjectionManager reads when
        // turning consent data into a projection.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection.asBinder());
    }

    /** Launches the app with the given permissions; the display service hands the test the capture surface. */
    private void launch(boolean overlay, boolean exempt) throws Exception {
        // TestSupport.launch resets static state and grants storage first; the permission settings
        // below then apply to the running MainActivity.
        controller = TestSupport.launch();
        main = (MainActivity) controller.get();
        // The two flags decide which prompts appear when the switch is turned on.
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), exempt);
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        // mDm is DisplayManagerGlobal's binder to the display service; a proxy in its place sees
        // every call while the original object still serves it.
        Field field = DisplayManagerGlobal.class.getDeclaredField("mDm");
        field.setAccessible(true);
        Object dm = field.get(global);
        field.set(global, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDisplayManager.class}, (p, m, a) -> {
            // Only createVirtualDisplay is inspected: its config carries the Surface the capture
            // reads, which frame later paints.
            if (m.getName().equals("createVirtualDisplay")) screen = ((VirtualDisplayConfig) a[0]).getSurface();
            try {
                return m.invoke(dm, a);
            } catch (InvocationTargetException e) {
                // Rethrows the service's own exception so callers never see
                // InvocationTargetException.
                throw e.getCause();
            }
        }));
    }

    private ServiceController<WidgetService> switchOn() {
        ((Switch) main.findViewById(R.id.switch_main_widget)).setChecked(true);
        // Robolectric only records the service start, so the recorded intent is replayed into a
        // ServiceController and create is run by hand.
        return Robolectric.buildService(WidgetService.class, shadowOf(main.getApplication()).getNextStartedService()).create();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private <T extends Activity> T started(Class<T> cls) {
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        // Consumes the record and fails if the next started activity is a different class;
        // building from that same intent keeps its extras.
        assertEquals(cls.getName(), name(intent));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity started by its own Intent. */
    private Activity own(Class<? extends Activity> cls) {
        // Builds cls from a fresh explicit intent, for activities tested on their own rather than
        // through a recorded start.
        return Robolectric.buildActivity(cls, new Intent(main, cls)).setup().get();
    }

    private static void answer(Activity activity, int code, Intent data) {
        // Answers using the intent of the activity's next request, so the result reaches the
        // request code it was asked with.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, data);
    }

    /** The activity's own request for a result (a plain start is recorded with -1); clears the records. */
    private static ShadowActivity.IntentForResult asked(Activity activity) {
        ShadowActivity.IntentForResult next, asked = null;
        // Drains every record and keeps the last one with a real request code; returns null if the
        // activity asked for nothing.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode != -1) asked = next;
        }
        return asked;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the click handler's posted work before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen mirrors one frame of FRAME (320x470, Robolectric's display); returns the saved shot. */
    private File shoot() throws Exception {
        frame();
        // Waits up to 5000 ms for a path to appear; with the list empty before, index 0 is the new
        // shot.
        assertTrue(TestSupport.settle(() -> !ScreenshotUtil.pathList.isEmpty(), 5000));
        return new File(ScreenshotUtil.pathList.get(0));
    }

    private void frame() throws Exception {
        // The surface exists only after the capture has created its virtual display.
        assertTrue(TestSupport.settle(() -> screen != null, 1000));
        RenderNode frame = new RenderNode("screen");
        frame.setPosition(0, 0, 320, 470);
        frame.beginRecording().drawColor(FRAME);
        frame.endRecording();
        HardwareRenderer renderer = new HardwareRenderer();
        renderer.setSurface(screen);
        renderer.setContentRoot(frame);
        // Renders the recorded colour into the capture surface and waits for it; the renderer is
        // released right after.
        renderer.createRenderRequest().syncAndDraw();
        renderer.destroy();
        // Robolectric's unlockCanvasAndPost draws nothing, but it is what tells the reader.
        screen.unlockCanvasAndPost(screen.lockCanvas(null));
    }

    @Test
    public void switchStartsWidgetAndTapSavesTheScreenInTheChosenFormat() throws Exception {
        launch(true, true);
        // PNG is chosen here; kotlinProjectionActivityEndsInAScreenshot leaves it unset and
        // expects .jpeg.
        ScreenshotUtil.putPref(main, "SS_TYPE", "png");
        ServiceController<WidgetService> controller = switchOn();
        WidgetService widget = controller.get();
        // The window manager shadow records added views, showing whether the button is on screen.
        ShadowWindowManagerImpl windows = Shadow.extract(widget.windowManager);
        assertTrue(ScreenshotUtil.widgetRunning && windows.getViews().contains(widget.button));
        // The tint expected when no other colour has been confirmed in this run.
        assertEquals(0xFF1E88E5, ((PorterDuffColorFilter) widget.button.getColorFilter()).getColor());

        widget.button.performClick();
        // The button must be hidden during the capture and be back once it ends.
        assertEquals(View.GONE, widget.button.getVisibility());
        ScreenCaptureActivity capture = started(ScreenCaptureActivity.class);
        answer(capture, Activity.RESULT_OK, consent());
        File file = shoot();
        // The service must hold the media-projection foreground type while capturing.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, widget.getForegroundServiceType());
        assertTrue(capture.isFinishing() && file.getName().endsWith(".png"));
        Bitmap shot = BitmapFactory.decodeStream(new FileInputStream(file));
        // A corner pixel of the decoded file shows the mirrored frame was saved, not an empty
        // surface.
        assertEquals(FRAME, shot.getPixel(shot.getWidth() - 1, shot.getHeight() - 1));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.screenshots_recycler)).getAdapter().getItemCount());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // After saving, ShowDialogActivity is started with the file's path in the ssname extra.
        Intent dialog = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(ShowDialogActivity.class.getName(), name(dialog));
        assertEquals(file.getPath(), dialog.getStringExtra("ssname"));
        assertEquals(View.VISIBLE, widget.button.getVisibility());
        assertTrue(shadowOf(widget).isForegroundStopped());

        // Unchecking stops the service; destroy is run by hand because the stop is only recorded,
        // then the running flag, the button and the switch must all be cleared.
        main.widgetSwitch.setChecked(false);
        assertEquals(WidgetService.class.getName(), name(shadowOf(main.getApplication()).getNextStoppedService()));
        controller.destroy();
        assertFalse(ScreenshotUtil.widgetRunning || windows.getViews().contains(widget.button) || main.widgetSwitch.isChecked());
    }

    @Test
    public void aShotSavedWhileTheAppIsInTheBackgroundIsListedOnReturn() throws Exception {
        launch(true, true);
        WidgetService widget = switchOn().get();
        // MainActivity is stopped before the shot, so the grid can only show it after the return
        // below.
        controller.pause().stop();
        widget.button.performClick();
        answer(started(ScreenCaptureActivity.class), Activity.RESULT_OK, consent());
        File file = shoot();
        controller.restart().resume();
        // One-element array lets the lambda hand out the adapter it finds.
        RecyclerView.Adapter<?>[] grid = new RecyclerView.Adapter<?>[1];
        assertTrue(TestSupport.settle(() -> main.findViewById(R.id.txt_no_images_found).getVisibility() == View.GONE
                && (grid[0] = ((RecyclerView) main.findViewById(R.id.screenshots_recycler)).getAdapter()) != null, 3000));
        assertEquals(1, grid[0].getItemCount());
        assertEquals(List.of(file.getPath()), ScreenshotUtil.pathList);
    }

    @Test
    public void refusedStaleSilentOrUnwrittenCaptureBringsTheButtonBackAndTellsTheUser() throws Exception {
        launch(true, true);
        WidgetService widget = switchOn().get();
        File dir = ScreenshotUtil.getScreenshotDir(main);
        // With the folder gone, the first toast must still name where shots are saved.
        assertTrue(dir.delete());
        widget.button.performClick();
        ScreenCaptureActivity capture = started(ScreenCaptureActivity.class);
        // A cancelled consent gives two toasts: the folder, then the reason.
        answer(capture, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.showedToast("Screenshots are saved in " + dir.getAbsolutePath()));
        assertEquals("Screenshot not taken: screen capture was refused", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, widget.button.getVisibility());
        assertTrue(capture.isFinishing() && ScreenshotUtil.pathList.isEmpty());

        widget.button.performClick();
        // Consent is given but no frame is ever drawn, so the app must give up within the 3000 ms
        // wait and say the screen did not answer.
        answer(started(ScreenCaptureActivity.class), Activity.RESULT_OK, consent());
        assertTrue(TestSupport.settle(() -> widget.button.getVisibility() == View.VISIBLE, 3000));
        assertEquals("Screenshot not taken: the screen did not answer", ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenshotUtil.pathList.isEmpty());

        widget.button.performClick(); // consent data the system no longer honours
        // This projection throws when the app starts it, which must be reported as a refusal.
        answer(started(ScreenCaptureActivity.class), Activity.RESULT_OK, consent(new Projection() {
            public void start(IMediaProjectionCallback c) { throw new SecurityException("stale"); }
        }));
        assertTrue(TestSupport.settle(() -> widget.button.getVisibility() == View.VISIBLE, 3000));
        assertEquals("Screenshot not taken: screen capture was refused", ShadowToast.getTextOfLatestToast());

        // Cleared so the wait below sees this capture's surface, not the previous one.
        screen = null;
        widget.button.performClick();
        answer(started(ScreenCaptureActivity.class), Activity.RESULT_OK, consent());
        assertTrue(TestSupport.settle(() -> screen != null, 1000));
        assertTrue(dir.delete() && dir.createNewFile()); // a file where the folder was: nothing can be written
        // A frame arrives but the save fails, which must also end as a refusal with nothing
        // listed.
        frame();
        assertTrue(TestSupport.settle(() -> widget.button.getVisibility() == View.VISIBLE, 3000));
        assertEquals("Screenshot not taken: screen capture was refused", ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenshotUtil.pathList.isEmpty());
    }

    @Test
    public void missingOverlayPermissionIsAskedForAndEachAnswerIsHandled() throws Exception {
        launch(false, true);
        // Without overlay permission, checking the switch starts PermissionCheckActivityForOverlay
        // instead of the service.
        main.widgetSwitch.setChecked(true);
        PermissionCheckActivityForOverlay ask = started(PermissionCheckActivityForOverlay.class);
        answer(ask, Activity.RESULT_CANCELED, null);
        // After a cancelled request, the positive dialog answer finishes this prompt and opens a
        // new one.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ask.isFinishing());
        ask = started(PermissionCheckActivityForOverlay.class);
        answer(ask, Activity.RESULT_CANCELED, null);
        // The negative answer gives up: the switch unchecks and no service is started.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ask.isFinishing());
        assertFalse(main.widgetSwitch.isChecked());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        main.widgetSwitch.setChecked(true);
        ActivityController<PermissionCheckActivityForOverlay> asking = Robolectric.buildActivity(
                PermissionCheckActivityForOverlay.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup();
        // The first instance's settings request, whose request code is reused below.
        ShadowActivity.IntentForResult settings = asked(asking.get());
        ask = asking.recreate().get(); // recreated while the settings screen shows: it does not ask again
        assertNull(shadowOf(ask).getNextStartedActivityForResult());
        ShadowSettings.setCanDrawOverlays(true);
        // Delivered through the result registry with the saved code, as the recreated activity's
        // registered launcher receives it; permission is now granted, so the service must start.
        ask.getActivityResultRegistry().dispatchResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(ask.isFinishing());
        assertEquals(WidgetService.class.getName(), name(shadowOf(main.getApplication()).getNextStartedService()));
    }

    @Test
    public void batteryPromptComesFirstAndBothPromptActivitiesEndIt() throws Exception {
        // Not exempt: the button stays hidden until the BatteryOptimizationActivity prompt is
        // answered.
        launch(true, false);
        WidgetService widget = switchOn().get();
        assertEquals(View.GONE, widget.button.getVisibility());
        BatteryOptimizationActivity prompt = started(BatteryOptimizationActivity.class);
        // Even a cancelled answer must finish the prompt and show the button.
        answer(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(prompt.isFinishing());
        assertEquals(View.VISIBLE, widget.button.getVisibility());

        // Hidden by hand so the other prompt activity's effect can be seen.
        widget.button.setVisibility(View.GONE);
        Activity twin = own(PermissionCheckActivityForBatteryOptimization.class);
        answer(twin, Activity.RESULT_OK, null);
        assertTrue(twin.isFinishing());
        assertEquals(View.VISIBLE, widget.button.getVisibility());
    }

    @Test
    public void aPromptRecreatedWhileTheSystemScreenShowsDoesNotAskAgainAndItsAnswerEndsIt() throws Exception {
        launch(true, false);
        switchOn();
        // Each of these four activities asks the system for a result on creation; a recreated one
        // must not ask twice, and a cancelled answer must finish it.
        for (Class<? extends Activity> cls : List.of(BatteryOptimizationActivity.class, ScreenCaptureActivity.class,
                PermissionCheckActivityForBatteryOptimization.class, GetMediaProjectionActivity.class)) {
            ActivityController<? extends Activity> prompt = Robolectric.buildActivity(cls, new Intent(main, cls)).setup();
            ShadowActivity.IntentForResult asked = asked(prompt.get());
            Activity again = prompt.recreate().get();
            // The class name as message identifies which activity failed.
            assertNull(cls.getName(), shadowOf(again).getNextStartedActivityForResult());
            // The first instance's request intent is answered on the recreated one, as happens
            // when the result returns after recreation.
            shadowOf(again).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            assertTrue(cls.getName(), again.isFinishing());
        }
    }

    @Test
    public void kotlinProjectionActivityEndsInAScreenshot() throws Exception {
        launch(true, true);
        switchOn();
        // Started directly, since no start of this activity is recorded by the flows above.
        Activity twin = own(GetMediaProjectionActivity.class);
        answer(twin, Activity.RESULT_OK, consent());
        File file = shoot();
        // No SS_TYPE is set in this test, so the saved name must end in .jpeg.
        assertTrue(twin.isFinishing() && file.getName().endsWith(".jpeg"));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes are JPEG, not just the name.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertEquals(ShowDialogActivity.class.getName(), name(shadowOf(main.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void colourPickerRecoloursTheRunningWidget() throws Exception {
        launch(true, true);
        WidgetService widget = switchOn().get();
        // The preference changes before the picker opens, yet the tint must change only when OK is
        // pressed.
        ScreenshotUtil.putPref(main, "OVERLAY_COLOR", 0xFFE53935);
        main.findViewById(R.id.btn_main_color).performClick();
        // Lets the picker open and any posted work run before the tint is checked.
        TestSupport.settle(() -> false, 300);
        assertEquals(0xFF1E88E5, ((PorterDuffColorFilter) widget.button.getColorFilter()).getColor());
        main.findViewById(R.id.iv_change_color_okay).performClick();
        assertEquals(0xFFE53935, ((PorterDuffColorFilter) widget.button.getColorFilter()).getColor());
    }
}

/*
 * Robolectric tests of the storage permission flow between MainActivity and
 * PermissionCheckActivityForStorage, plus several small pieces: PermissionRequester,
 * FolderChooser, StarRatingDrawable, ValueAnimatorBuilder and ViewUtils. Permission tests start
 * MainActivity without storage access and read the Intent it starts for the check activity. They
 * then build that activity by hand while pausing MainActivity, and answer its request through the
 * activity and package-manager shadows. Last, they resume MainActivity and see whether the grid
 * fragment appeared. The controller and checking fields carry the two activity controllers between
 * helpers, so check and gridShown need startUngranted first. The other tests drive each piece
 * directly and read its public fields.
 */
package com.lanvitix.screenshotquick;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import app.PermissionRequester;
import app.ScreenshotUtil;
import app.folderchooser.FolderChooser;
import app.folderchooser.StarRatingDrawable;
import app.overlay.ValueAnimatorBuilder;
import app.overlay.ViewUtils;
import app.screenshot.list.ScreenshotsFragment;

import com.lanvitix.screenshotquick.activities.MainActivity;
import com.lanvitix.screenshotquick.permissions.PermissionCheckActivityForStorage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndPiecesTest {

    /**
     * Toast expected on every path that ends in denial.
     */
    private static final String DENIED_TOAST = "Storage access is needed to show and save screenshots";

    /**
     * Set by startUngranted and used by check and gridShown, so startUngranted must run first.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Controller of the most recent check activity; the first test recreates it through this
     * field.
     */
    private ActivityController<PermissionCheckActivityForStorage> checking;

    private MainActivity startUngranted() throws Exception {
        // Built directly after TestSupport.reset rather than through TestSupport.launch. The tests
        // here expect storage to be ungranted, so MainActivity starts the check activity.
        TestSupport.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static Intent nextCheck(MainActivity main, String extra) {
        // Takes the next recorded start, checks it targets the check activity, and checks its
        // EXTRA string naming the step: STORAGE_PERMISSION or STORAGE_PERMISSION_APP_INFO.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionCheckActivityForStorage.class.getName(), intent.getComponent().getClassName());
        assertEquals(extra, intent.getStringExtra("EXTRA"));
        return intent;
    }

    /** The activity as the system starts it, in front of MainActivity, which pauses. */
    private Activity check(Intent intent) {
        // Pausing is skipped when MainActivity is no longer resumed, as on the second and later
        // checks within one test.
        if (controller.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) controller.pause();
        checking = Robolectric.buildActivity(PermissionCheckActivityForStorage.class, intent).setup();
        return checking.get();
    }

    private static void answer(Activity check, boolean granted, boolean rationale) throws Exception {
        // Acts as the system's permission prompt: takes the recorded request, sets grant and
        // rationale state, then delivers the result. The rationale flag is true when the user may
        // still be asked again, and false after a final denial.
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        // Robolectric records the permission prompt as a started activity. Taking it off leaves
        // later reads of the check activity's starts, such as the app details screen, unmixed.
        shadowOf(check).getNextStartedActivity(); // the system's permission screen
        // The grant is set before the result is delivered, as on a device.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(check.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale);
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? 0 : -1});
        TestSupport.settle(() -> false, 200);
    }

    /** The check activity has closed: MainActivity resumes. */
    private boolean gridShown(MainActivity main) throws Exception {
        // Stands for the check activity closing: MainActivity resumes, runs for 300 ms, and then
        // the container is checked for the grid fragment.
        controller.resume();
        TestSupport.settle(() -> false, 300);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_main_container) instanceof ScreenshotsFragment;
    }

    private static void button(int which) throws Exception {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestSupport.settle(() -> false, 100);
    }

    @Test
    public void storageGrantedLoadsTheGridAndDeniedThenCancelReportsDenied() throws Exception {
        MainActivity main = startUngranted();
        Activity first = check(nextCheck(main, "STORAGE_PERMISSION"));
        // Denied, but the rationale may still be shown, so a dialog appears; its negative button
        // gives up. The check activity finishes, a toast reports the denial, and MainActivity
        // starts no further check.
        answer(first, false, true);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertEquals(DENIED_TOAST, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(gridShown(main));

        // Written before the second start, so the grid loaded after the grant holds exactly this
        // one file.
        File shot = TestSupport.writeImage(new File(TestSupport.screenshotsDir(), "a.png"), 20, 20, Color.RED, 1000L);
        main = startUngranted();
        ShadowActivity.PermissionsRequest asked = shadowOf(check(nextCheck(main, "STORAGE_PERMISSION"))).getLastRequestedPermission();
        Activity second = checking.recreate().get(); // recreated while the prompt shows: it does not ask again
        assertNull(shadowOf(second).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result carries the first instance's request code and reaches the recreated instance,
        // as the system delivers it after recreation.
        second.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertTrue(second.isFinishing());
        assertTrue(gridShown(main));
        RecyclerView grid = main.findViewById(R.id.screenshots_recycler);
        assertTrue(TestSupport.settle(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1, 3000));
        assertEquals(List.of(shot.getPath()), ScreenshotUtil.pathList);
        // With one screenshot present, the "no images" text stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.txt_no_images_found).getVisibility());
    }

    @Test
    public void storageRetryAsksAgainAndAFinalDenialGoesThroughAppDetails() throws Exception {
        MainActivity main = startUngranted();
        Activity first = check(nextCheck(main, "STORAGE_PERMISSION"));
        // A denial with rationale followed by the positive button retries, so a fresh check is
        // started.
        answer(first, false, true);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());
        Activity second = check(nextCheck(main, "STORAGE_PERMISSION"));
        // A denial without rationale followed by the positive button moves on to the app-info
        // step.
        answer(second, false, false);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        Intent appInfo = nextCheck(main, "STORAGE_PERMISSION_APP_INFO");

        Activity stillDenied = check(appInfo);
        // Started for result, so the return from the settings screen arrives in the check
        // activity's onActivityResult.
        Intent details = shadowOf(stillDenied).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The result code 0 is Activity.RESULT_CANCELED in both cases. The outcome follows the
        // permission state alone: still denied here, granted in the second half.
        shadowOf(stillDenied).receiveResult(details, 0, null);
        assertTrue(stillDenied.isFinishing());
        assertEquals(DENIED_TOAST, ShadowToast.getTextOfLatestToast());
        assertFalse(gridShown(main));

        // The same app-info Intent starts a new instance. Its permission is granted before it
        // returns from settings.
        Activity granted = check(appInfo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivityForResult().intent, 0, null);
        assertTrue(granted.isFinishing());
        assertTrue(gridShown(main));
    }

    @Test
    public void permissionRequesterReportsThroughMainActivity() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch().get();
        List<String> answers = new ArrayList<>();
        PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
            public void onGranted() { answers.add("granted"); }
            public void onDenied() { answers.add("denied"); }
        };
        // Storage is already granted after TestSupport.launch, so onGranted fires inside the
        // constructor and no request is made.
        new PermissionRequester(main, WRITE_EXTERNAL_STORAGE, callback);
        assertEquals(List.of("granted"), answers);
        assertNull(shadowOf(main).getLastRequestedPermission());

        // POST_NOTIFICATIONS is not granted, so the constructor requests it from MainActivity.
        new PermissionRequester(main, POST_NOTIFICATIONS, callback);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(POST_NOTIFICATIONS, asked[0]);
        // Three results with the same request code: denied, then granted, then an empty array (as
        // for an interrupted request), which counts as denied. The list keeps the first "granted"
        // from the storage case.
        main.onRequestPermissionsResult(101, asked, new int[]{-1});
        main.onRequestPermissionsResult(101, asked, new int[]{0});
        main.onRequestPermissionsResult(101, asked, new int[0]);
        assertEquals(List.of("granted", "denied", "granted", "denied"), answers);
    }

    @Test
    public void folderChooserWalksTheTreeCreatesFoldersAndHandsBackThePath() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch().get();
        // Canonical form, so the expected paths match what the chooser reports.
        File root = new File(main.getFilesDir(), "tree").getCanonicalFile();
        for (String dir : new String[]{"b", "A", "a/x"}) new File(root, dir).mkdirs();
        // A plain file, so only the three folders are listed.
        new File(root, "c.txt").createNewFile(); // a file: not listed
        List<String> picked = new ArrayList<>();
        // The root is passed as "tree/a/..", yet currentPath later equals the canonical root, so
        // the root is normalised. picked::add receives the chosen path.
        FolderChooser chooser = new FolderChooser(main, root.getPath() + "/a/..", picked::add);
        // A start folder that does not exist opens at the root.
        chooser.showChooser(root.getPath() + "/missing");
        TestSupport.settle(() -> false, 200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Root level lists A, a and b in this order and shows the label "STORAGE".
        assertEquals(List.of("A", "a", "b"), chooser.folderNames);
        assertEquals("STORAGE", chooser.pathLabel.getText().toString());

        // performItemClick takes a view, a position and an id. Position 1 is "a", and then
        // position 0 inside it is "x".
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        assertEquals("STORAGE/a/x", chooser.pathLabel.getText().toString());
        // A back key climbs one level, from a/x up to a.
        backKey(dialog);
        assertEquals("STORAGE/a", chooser.pathLabel.getText().toString());
        assertEquals(List.of("x"), chooser.folderNames);
        // Two back-button clicks reach the root, and a further back key there neither climbs above
        // the root nor closes the dialog.
        chooser.backButton.performClick();
        chooser.backButton.performClick();
        backKey(dialog);
        assertEquals(root.getPath(), chooser.currentPath);
        // At the root the back button is dimmed to 0.5, compared with zero tolerance.
        assertEquals(0.5f, chooser.backButton.getAlpha(), 0f);
        assertTrue(dialog.isShowing());

        // The add-folder control is taken as child 0 of the row that holds the back button.
        View add = ((ViewGroup) chooser.backButton.getParent()).getChildAt(0);
        // b already exists at the root, so creation fails with an alert titled with the name, and
        // the chooser stays at the root.
        newFolder(add, "b");
        assertEquals("Failed to create 'b' folder!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("STORAGE", chooser.pathLabel.getText().toString());
        // A successful creation enters the new, empty folder.
        newFolder(add, "new");
        assertEquals("STORAGE/new", chooser.pathLabel.getText().toString());
        assertTrue(new File(root, "new").isDirectory() && chooser.folderNames.isEmpty());
        chooser.backButton.performClick();
        // Back at the root the list includes the new folder, in the same order as before.
        assertEquals(List.of("A", "a", "b", "new"), chooser.folderNames);
        // Position 2 is b. The positive button then hands its full path to the callback.
        list.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work before picked is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(root.getPath() + "/b"), picked);

        // The files directory is the parent of the root, so it lies outside the root.
        chooser.showChooser(main.getFilesDir().getPath()); // a folder outside the root opens at the root
        assertEquals(root.getPath(), chooser.currentPath);
        assertEquals("STORAGE", chooser.pathLabel.getText().toString());
    }

    private static void backKey(AlertDialog dialog) {
        // A down and an up together, as a hardware back press delivers them.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void newFolder(View add, String name) {
        // Clicks add, types into the EditText that is the prompt's own view, confirms, and drains
        // the main looper.
        add.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void starRatingDrawableSamplesTrimsFlipsAndScales() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        StarRatingDrawable star = new StarRatingDrawable(res, true);
        // The intrinsic width is truncated to a whole pixel.
        assertEquals(23, star.getIntrinsicWidth()); // 23.5 dp at density 1
        // A value above 1 leaves progress at its initial 0 instead of clamping it to 1.
        star.setProgress(1.2f);
        assertEquals(0f, star.progress, 0f);

        Path first = new Path();
        first.lineTo(10, 0);
        Path second = new Path();
        second.moveTo(10, 0);
        second.lineTo(10, 10);
        // Two 10 px segments are joined, 20 px in all. At 0.25 the point is 5 px along the first
        // segment, so x is 5. At 0.75 it is 15 px, which is 5 px down the second, so y is 5.
        StarRatingDrawable.PathSampler sampler = new StarRatingDrawable.PathSampler(first, second);
        float[] point = new float[2];
        sampler.sampleAt(0.25f, point);
        assertEquals(5f, point[0], 0.01f);
        sampler.sampleAt(0.75f, point);
        assertEquals(5f, point[1], 0.01f);

        // Endpoints 0 and 10 on x; trimming moves them to 1 and 9.
        star.startPoint[0] = 0;
        star.endPoint[0] = 10;
        star.firstStroke.trimToCaps(); // halfStroke 1 px pulled in at each end
        assertEquals(1f, star.startPoint[0], 0.001f);
        assertEquals(9f, star.endPoint[0], 0.001f);

        StarRatingDrawable.scalePath(first, 3);
        StarRatingDrawable.scalePath(second, 1.5f);
        assertEquals(10f, new StarRatingDrawable.PathSampler(first, second).firstPathLength, 0.01f);
        assertEquals(5f, new StarRatingDrawable.PathSampler(second, first).firstPathLength, 0.01f);

        // At progress 0 the strokes lie flat at y 6.67, 11.67, 16.67; flipped at 15.33, 10.33, 5.33.
        Bitmap plain = draw(new StarRatingDrawable(res), false);
        Bitmap flipped = draw(new StarRatingDrawable(res), true);
        // Column 12 lies mid-width in the 23 px bitmap. Each drawing must be opaque on its own
        // stroke row and not opaque on the row of the other orientation.
        assertEquals(255, Color.alpha(plain.getPixel(12, 6)));
        assertEquals(255, Color.alpha(flipped.getPixel(12, 15)));
        assertTrue(Color.alpha(plain.getPixel(12, 15)) < 255);
        assertTrue(Color.alpha(flipped.getPixel(12, 6)) < 255);
    }

    private static Bitmap draw(StarRatingDrawable star, boolean flipped) {
        // 23 by 23 matches the drawable's intrinsic width; the flip is set before drawing.
        Bitmap bitmap = Bitmap.createBitmap(23, 23, Bitmap.Config.ARGB_8888);
        star.setFlipped(flipped);
        star.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void valueAnimatorBuilderRunsEitherWayAndEndsOnce() {
        List<Float> values = new ArrayList<>();
        int[] ends = new int[1];
        // With true the animation runs backwards, from 1 to 0. The 100 ms duration ends well
        // within 500 ms of idling, and the end listener fires exactly once.
        new ValueAnimatorBuilder(true).setDuration(100).addUpdateListener(values::add).setEndListener(() -> ends[0]++).build().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, values.get(0), 0f);
        assertEquals(0f, values.get(values.size() - 1), 0f);
        assertEquals(1, ends[0]);

        values.clear();
        // The default direction runs from 0 to 1.
        ValueAnimatorBuilder late = new ValueAnimatorBuilder().setDuration(100).addUpdateListener(values::add);
        late.build();
        late.setEndListener(() -> ends[0]++).animator.start(); // set after build: never attached
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, values.get(0), 0f);
        assertEquals(1f, values.get(values.size() - 1), 0f);
        // ends stays at 1 from the first run, so the listener set after build never fired.
        assertEquals(1, ends[0]);
    }

    @Test
    public void viewUtilsWaitsForLayoutAndRemovesSafely() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch().get();
        FrameLayout parent = new FrameLayout(main);
        View view = new View(main);
        int[] runs = new int[2];
        // The task is queued while the view is detached; the asserts below show it still runs
        // once, after the view is laid out at 40 by 30.
        ViewUtils.whenReady(view, () -> runs[0]++); // detached: its observer dies on attach
        assertFalse(ViewUtils.isViewReady(view));
        parent.addView(view, 40, 30);
        main.addContentView(parent, new ViewGroup.LayoutParams(100, 100));
        TestSupport.settle(() -> false, 200);
        assertTrue(ViewUtils.isViewReady(view));
        assertEquals(1, runs[0]);
        // A later layout pass does not repeat the task, so it runs at most once.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, runs[0]);
        // On a view that is already laid out, the task runs at once.
        ViewUtils.whenReady(view, () -> runs[1]++);
        assertEquals(1, runs[1]);

        // A null parent is accepted and changes nothing.
        ViewUtils.removeViewSafely(null, view);
        ViewUtils.removeViewSafely(main.getWindowManager(), view); // not a window: swallowed
        assertEquals(parent, view.getParent());
        // Only the real parent detaches the view.
        ViewUtils.removeViewSafely(parent, view);
        assertNull(view.getParent());
    }
}

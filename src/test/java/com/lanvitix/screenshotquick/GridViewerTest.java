/*
 * Robolectric tests of the screenshot grid in MainActivity and of the full-screen viewer that a
 * tap on the grid opens. Each test writes real PNG files under the external storage root and
 * launches MainActivity through TestSupport. It then polls with settle until the grid adapter
 * holds the expected number of items. Selection, deletion, back handling and scroll restore are
 * checked through the static state in ScreenshotUtil (selectedPaths, pathList, isDeleting,
 * scrollPosition, currentPosition) and through view visibility. Viewer tests build
 * ScreenshotDisplayActivity from the exact Intent that the grid tap recorded, then drive its
 * ViewPager, pages and TouchImageView with synthetic touch events.
 */
package com.lanvitix.screenshotquick;

import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.lanvitix.screenshotquick.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ScreenshotUtil;
import app.screenshot.list.SlidePageFragment;

import com.lanvitix.screenshotquick.activities.MainActivity;
import com.lanvitix.screenshotquick.activities.ScreenshotDisplayActivity;
import com.lanvitix.screenshotquick.controls.TouchImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs on Robolectric, so the views, loopers and shadows used below work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GridViewerTest {

    /**
     * Three opaque colours, cycled by file index (i % 3), so a decoded pixel shows which file a
     * page came from: s2 must show COLORS[2].
     */
    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    /** Writes s0.png, s1.png, ... (newest first) under the storage root, as on a device. */
    private static MainActivity start(int count) throws Exception {
        // Every file shares one folder, so creating the parent of path(0) once covers them all.
        new File(path(0)).getParentFile().mkdirs();
        for (int i = 0; i < count; i++) {
            // Each image is 30 by 40 px, and the last argument drops by 1000 per index: s0 gets
            // 9,000,000 and s1 gets 8,999,000. The tests rely on adapter position i showing
            // path(i).
            TestSupport.writeImage(new File(path(i)), 30, 40, COLORS[i % 3], 9_000_000L - i * 1000L);
        }
        MainActivity main = (MainActivity) TestSupport.launch().get();
        // Loading is asynchronous, so this polls for up to 3000 ms; without it, item lookups would
        // find no adapter or a short list.
        settle(() -> loaded(main, count), 3000);
        return main;
    }

    /**
     * Builds the absolute path string that the asserts compare by equality against
     * ScreenshotUtil.selectedPaths and pathList.
     */
    private static String path(int i) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/s" + i + ".png").getPath();
    }

    private static RecyclerView grid(MainActivity main) {
        return main.findViewById(R.id.screenshots_recycler);
    }

    /**
     * Null checks come first because the grid and its adapter only exist once the list has been
     * built. The view is looked up again on each call, so a rebuilt grid is also seen.
     */
    private static boolean loaded(MainActivity main, int count) {
        return grid(main) != null && grid(main).getAdapter() != null && grid(main).getAdapter().getItemCount() == count;
    }

    private static View item(MainActivity main, int position) {
        // Lays out the grid before the lookup so a holder is bound for the position; a position
        // that is not laid out would give null and throw here.
        TestSupport.layout(grid(main));
        return grid(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int tick(MainActivity main, int position) {
        // The tick overlay shows selection: VISIBLE for selected and INVISIBLE for not, as the
        // tests assert.
        return item(main, position).findViewById(R.id.img_screenshot_list_item_tick).getVisibility();
    }

    @Test
    public void longPressSelectsTapTogglesAndDeleteRemovesTheSelection() throws Exception {
        // Long press starts selection with item 0. Tapping 2, then 1 twice, leaves [s0, s2] in the
        // order they were added, because the second tap on 1 removes it again.
        MainActivity main = start(3);
        View delete = main.findViewById(R.id.iv_main_delete);
        item(main, 0).performLongClick();
        assertEquals(VISIBLE, tick(main, 0));
        assertEquals(List.of(path(0)), ScreenshotUtil.selectedPaths);
        assertEquals(VISIBLE, delete.getVisibility());
        item(main, 2).performClick();
        item(main, 1).performClick();
        item(main, 1).performClick();
        assertEquals(INVISIBLE, tick(main, 1));
        assertEquals(List.of(path(0), path(2)), ScreenshotUtil.selectedPaths);
        // While selecting, a tap toggles the tick and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        delete.performClick();
        ProgressBar progress = main.findViewById(R.id.progress_main);
        // Read straight after the click, before any settling, so the progress bar must appear at
        // once.
        assertEquals(VISIBLE, progress.getVisibility());
        // Deletion runs off the click, and isDeleting stays true until it is done.
        assertTrue(settle(() -> !ScreenshotUtil.isDeleting, 3000));
        assertEquals("2 Screenshot deleted", ShadowToast.getTextOfLatestToast());
        // Progress ends at the number of files deleted, 2 here.
        assertEquals(2, progress.getProgress());
        assertEquals(GONE, progress.getVisibility());
        assertFalse(new File(path(0)).exists() || new File(path(2)).exists());
        assertEquals(List.of(path(1)), ScreenshotUtil.pathList);
        // After the delete, position 0 holds s1, which was never selected, and the empty selection
        // hides the delete icon.
        assertEquals(INVISIBLE, tick(main, 0));
        assertEquals(GONE, delete.getVisibility());
    }

    @Test
    public void backClearsTheSelectionFirstAndThenLeaves() throws Exception {
        // The first back press only clears the selection and keeps the activity. A later tap opens
        // the viewer and stores position 1. A second back press finishes the activity and resets
        // scrollPosition to 0.
        MainActivity main = start(2);
        item(main, 1).performLongClick();
        main.onBackPressed();
        assertTrue(ScreenshotUtil.selectedPaths.isEmpty());
        assertEquals(INVISIBLE, tick(main, 1));
        assertEquals(GONE, main.findViewById(R.id.iv_main_delete).getVisibility());
        assertFalse(main.isFinishing());
        item(main, 1).performClick(); // a tap opens the viewer again and saves the scroll position
        assertEquals(1, ScreenshotUtil.scrollPosition);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, ScreenshotUtil.scrollPosition);
    }

    @Test
    public void selectionSurvivesAReloadAndAVanishedPathDoesNoHarm() throws Exception {
        MainActivity main = start(3);
        item(main, 0).performLongClick();
        // A second long press adds item 1, so both s0 and s1 are selected.
        item(main, 1).performLongClick();
        // Removed on disk without the app's knowledge, so selectedPaths keeps a path that no
        // longer has a file.
        assertTrue(new File(path(0)).delete());
        main.findViewById(R.id.btn_main_color).performClick();
        // A settle whose condition is never true simply runs the loopers for the given time; this
        // form recurs throughout.
        settle(() -> false, 300);
        main.onBackPressed(); // back from the colour screen builds a new grid
        assertTrue(settle(() -> loaded(main, 2), 3000));
        // Only s1 and s2 remain, so position 0 is s1, whose selection survived the rebuild.
        assertEquals(VISIBLE, tick(main, 0));
        assertEquals(INVISIBLE, tick(main, 1));
        assertEquals(VISIBLE, main.findViewById(R.id.iv_main_delete).getVisibility());

        main.findViewById(R.id.iv_main_delete).performClick();
        assertTrue(settle(() -> !ScreenshotUtil.isDeleting, 3000));
        // Only s1 is counted; the vanished s0 causes no error and no count.
        assertEquals("1 Screenshot deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(path(2)), ScreenshotUtil.pathList);
    }

    @Test
    public void galleryIsRescannedOnceOnly() throws Exception {
        MainActivity main = start(2);
        // The first start scans both files and stores REFRESH_ALL as true.
        assertTrue(settle(() -> Boolean.TRUE.equals(ScreenshotUtil.getPref(main, "REFRESH_ALL")), 3000));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(List.of(path(0), path(1))));
        ShadowMediaScannerConnection.reset();
        // The second start rewrites the same two files, yet with the flag already set no path
        // reaches the scanner.
        start(2);
        settle(() -> false, 500);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void tapOpensTheViewerWhichPagesZoomsSharesAndDeletes() throws Exception {
        // The viewer opens on the tapped page 1 of 3. A first tap on delete only reveals the
        // confirm icon.
        ScreenshotDisplayActivity viewer = open(start(3), 1);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View confirm = viewer.findViewById(R.id.iv_actionbar_screenshot_delete_confirm);
        viewer.findViewById(R.id.iv_actionbar_screenshot_delete).performClick();
        assertEquals(VISIBLE, confirm.getVisibility());

        pager.beginFakeDrag();
        // A negative drag moves content to the left, which ViewPager takes as a move to the next
        // page, index 2.
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        assertTrue(settle(() -> ScreenshotUtil.currentPosition == 2, 2000));
        // Page 2 is checked for the colour of s2, read at pixel (5, 5) inside the 30 by 40 image.
        assertEquals(GONE, confirm.getVisibility()); // a swipe drops a pending delete
        TouchImageView image = (TouchImageView) page(viewer, 2).findViewById(R.id.touch_iv_screen_slide_image);
        assertTrue(settle(() -> image.getDrawable() instanceof BitmapDrawable, 3000));
        assertEquals(COLORS[2], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));

        // 1200 ms is enough to cover the one-second auto-hide of the bars.
        settle(() -> false, 1200); // the bars hide after a second
        View bar = viewer.findViewById(R.id.lin_actionbar_screenshot_display);
        assertEquals(GONE, bar.getVisibility());
        // A down and an up at the same point with no movement form a tap on the pager, which
        // brings the bars back. A click on the image hides them again.
        touch(pager, ACTION_DOWN, 200);
        touch(pager, ACTION_UP, 200);
        settle(() -> false, 100);
        assertEquals(VISIBLE, bar.getVisibility());
        image.performClick();
        assertEquals(GONE, bar.getVisibility());

        // mapRadius(1) gives how long a unit length becomes under the image matrix, so it grows
        // when the zoom scale grows.
        float before = image.getImageMatrix().mapRadius(1);
        touch(pager, ACTION_DOWN, 180);
        // POINTER_DOWN with pointer index 1 in the index bits means a second finger has joined at
        // y 220.
        touch(pager, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 180, 220);
        // Over steps 1 to 5 the fingers move from 155 and 245 to 55 and 345, so the gap grows from
        // 40 to 290 px, a pinch outward.
        for (int step = 1; step <= 5; step++) touch(pager, ACTION_MOVE, 180 - 25 * step, 220 + 25 * step);
        assertTrue(image.zoom > 1f);
        assertTrue(image.getImageMatrix().mapRadius(1) > before);

        viewer.findViewById(R.id.iv_actionbar_screenshot_share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is a content URI with the provider authority. The file's place under external
        // storage follows "external".
        assertEquals("content://com.lanvitix.screenshotquick.provider/external/Pictures/Screenshots/s2.png",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        viewer.findViewById(R.id.iv_actionbar_screenshot_delete).performClick();
        // The first delete tap only arms the confirm, so the file still exists until the confirm
        // is clicked.
        assertTrue(new File(path(2)).exists());
        confirm.performClick();
        assertFalse(new File(path(2)).exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPageWhoseFileIsNoImageSaysSo() throws Exception {
        MainActivity main = start(1);
        // Overwrites s0 with text after the grid has loaded, so the viewer page gets a file that
        // cannot be decoded.
        Files.write(new File(path(0)).toPath(), "no image".getBytes());
        View page = page(open(main, 0), 0);
        // Decoding runs asynchronously; the page ends with the "no images" text shown and its
        // progress bar gone.
        assertTrue(settle(() -> page.findViewById(R.id.txt_no_images_found).getVisibility() == VISIBLE, 3000));
        assertEquals(GONE, page.findViewById(R.id.progress).getVisibility());
    }

    private static ScreenshotDisplayActivity open(MainActivity main, int position) {
        // In normal mode a tap sets currentPosition at once and records the start of the viewer.
        // Robolectric does not launch it, so the test builds it from that same Intent.
        item(main, position).performClick();
        assertEquals(position, ScreenshotUtil.currentPosition);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScreenshotDisplayActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the pager and its pages exist on return.
        return Robolectric.buildActivity(ScreenshotDisplayActivity.class, intent).setup().get();
    }

    private static View page(ScreenshotDisplayActivity viewer, int index) {
        // ViewPager keeps only pages near the current one as fragments. Each fragment is cast to
        // SlidePageFragment and matched on pageIndex; a page not kept ends in the AssertionError
        // below.
        for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
            if (((SlidePageFragment) page).pageIndex == index) return page.requireView();
        }
        throw new AssertionError("no page " + index);
    }

    /** One touch event with a finger at each of the given heights. */
    private static void touch(View view, int action, float... ys) {
        // Pointer i gets id i, so pointer index and id coincide. All fingers sit at x 150, so only
        // the heights differ.
        int n = ys.length;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = 150;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments are meta state 0, button
        // state 0, x and y precision 1, and device, edge flags, source and flags all 0.
        // Dispatching to the pager lets it pass the event on to its children, as a real touch
        // would.
        view.dispatchTouchEvent(obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void scrollPositionIsSavedWhenScrollingStopsAndRestoredOnReturn() throws Exception {
        // 30 items are enough for the grid to scroll.
        RecyclerView grid = grid(start(30));
        TestSupport.layout(grid);
        // An instant scrollBy leaves the saved position at 0, because only a scroll that comes to
        // a stop saves it.
        grid.scrollBy(0, 300);
        assertEquals(0, ScreenshotUtil.scrollPosition);
        // A smooth scroll settles to SCROLL_STATE_IDLE, and at that point the last visible
        // position is stored.
        grid.smoothScrollBy(0, 600);
        settle(() -> grid.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 3000);
        int last = ((GridLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition();
        assertEquals(last, ScreenshotUtil.scrollPosition);

        // left without back (as when the viewer's delete closes the task), the next start returns there
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new instance is built directly and must load all 30 items before its layout can show
        // the restored position.
        settle(() -> loaded(again, 30), 3000);
        TestSupport.layout(grid(again));
        GridLayoutManager restored = (GridLayoutManager) grid(again).getLayoutManager();
        assertTrue(restored.findFirstVisibleItemPosition() > 0);
        // The restored grid starts past item 0 and still shows the saved last position.
        assertTrue(restored.findFirstVisibleItemPosition() <= last && last <= restored.findLastVisibleItemPosition());
    }
}

/*
 * Checks the launcher screen against the screenshots folder: with no images the empty message
 * shows, then two images with set modification times plus a text file must give a two-item grid,
 * newer first, with the message gone. Each TestSupport.launch clears ScreenshotUtil's static lists
 * and starts a new activity, so the second launch reloads from disk.
 */
package com.lanvitix.screenshotquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;

import com.lanvitix.screenshotquick.activities.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheImagesOfTheFolderNewestFirst() throws Exception {
        MainActivity empty = (MainActivity) TestSupport.launch().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txt_no_images_found).getVisibility());

        // The folder the first launch resolved; the files below are written there before the
        // second launch.
        File dir = ScreenshotUtil.getScreenshotDir(empty);
        File old = TestSupport.writeImage(new File(dir, "old.png"), 40, 60, 0xFFFF0000, 1_000_000L);
        // 2,000,000 ms against 1,000,000 ms makes new.jpg the newer file, so it must come first in
        // pathList.
        File newer = TestSupport.writeImage(new File(dir, "new.jpg"), 40, 60, 0xFF00FF00, 2_000_000L);
        // A non-image file the listing must leave out, which is why the expected count is 2.
        try (FileWriter text = new FileWriter(new File(dir, "notes.txt"))) {
            text.write("not an image");
        }
        MainActivity activity = (MainActivity) TestSupport.launch().get();
        RecyclerView grid = activity.findViewById(R.id.screenshots_recycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList(newer.getPath(), old.getPath()), ScreenshotUtil.pathList);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_images_found).getVisibility());
        assertTrue(dir.getPath().endsWith("Pictures/Screenshots"));
    }
}

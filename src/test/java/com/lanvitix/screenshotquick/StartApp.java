/*
 * A Robolectric test used as a command that fills the screenshots folder from the directory in the
 * screenshots system property, launches the app, prints the visible view tree and renders the
 * decor view to a PNG. TestSupport supplies the folder, the launch and the looper settling; print
 * walks views depth first but stops at a RecyclerView and lists ScreenshotUtil.pathList there
 * instead of its children.
 */
package com.lanvitix.screenshotquick;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): copies the files of -Dscreenshots=DIR into the device's screenshots
 * folder, starts the app through its launcher intent, prints what the screen shows and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File dir = TestSupport.screenshotsDir();
        // Without the property the working directory is used; listFiles gives null for a path that
        // is not a readable directory, hence the empty-array guard.
        File[] given = new File(System.getProperty("screenshots", ".")).listFiles();
        for (File file : given == null ? new File[0] : given) {
            // Subfolders are skipped; REPLACE_EXISTING lets the command run again over the same
            // folder, and COPY_ATTRIBUTES keeps each file's modification time.
            if (file.isFile()) Files.copy(file.toPath(), new File(dir, file.getName()).toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        }
        Activity activity = TestSupport.launch().get();
        View root = activity.getWindow().getDecorView();
        // The supplier never reports done, so this always idles the main looper for the full 2000
        // ms of simulated time before the screen is read.
        TestSupport.settle(() -> false, 2000);
        System.out.println("=== Screen of " + activity.getClass().getSimpleName());
        print(root);
        // A zero width or height here would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist or the stream
        // fails to open.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Window saved as " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof RecyclerView) {
            // Needs an adapter attached; the names come from the shared pathList, not from bound
            // items.
            System.out.println("grid: " + ((RecyclerView) view).getAdapter().getItemCount() + " screenshots, newest first");
            for (String path : ScreenshotUtil.pathList) System.out.println("  " + new File(path).getName());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

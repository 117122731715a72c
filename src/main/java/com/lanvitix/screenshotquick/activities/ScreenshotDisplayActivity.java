/*
 * Shows saved screenshots in a swipeable full-screen pager and lets the user share or delete the
 * one on screen. onResume points ScreenshotUtil.pageTapCallback at this activity. Each onRefresh
 * through it toggles between an immersive view and one with the action bar visible, and the static
 * barsShowing flag records the current state. The page count is read from pathList once, when the
 * activity object is constructed. Deleting takes two presses: the delete icon reveals a confirm
 * button, and only the confirm button removes the file.
 */
package com.lanvitix.screenshotquick.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ScreenshotUtil;
import app.screenshot.callback.Refreshable;
import app.screenshot.list.SlidePageFragment;

import com.lanvitix.screenshotquick.R;

import java.io.File;

/**
 * Full-screen pager over ScreenshotUtil.pathList. The static ScreenshotUtil.currentPosition holds
 * the index of the page shown, and share and delete act on that index.
 */
public class ScreenshotDisplayActivity extends FragmentActivity implements Refreshable {

    /**
     * Static, so it keeps its value across instances. onResume's delayed task resets it to false.
     */
    public static boolean barsShowing = false;
    public LinearLayout actionBar;
    public ImageView deleteConfirmButton;
    /**
     * Captured in the constructor and returned by getCount, so the pager keeps this count even if
     * pathList changes while the activity is open.
     */
    public int screenshotCount;


    /**
     * Deletes the file at pathList[currentPosition]. On success it also hides the confirm button,
     * shows a toast and refreshes media for that path. The activity closes either way, and a
     * failed delete closes without a message.
     */
    private void deleteScreenshot(View deleteConfirm) {

        File scr = new File(ScreenshotUtil.pathList.get(ScreenshotUtil.currentPosition));
        if(scr.delete()) {
            deleteConfirm.setVisibility(View.GONE);
            ScreenshotUtil.showLongToast(ScreenshotDisplayActivity.this, "Screenshot deleted");
            ScreenshotUtil.refreshMedia("DELETE SCREENSHOT DISPLAY", getApplicationContext(), scr.getAbsolutePath());
        }
        finishAndRemoveTask();

    }

    /**
     * Runs at instantiation, before onCreate, so pathList must already be non-null when this
     * activity is launched.
     */
    public ScreenshotDisplayActivity() {
        screenshotCount = ScreenshotUtil.pathList.size();
    }

    @Override
    public void onRefresh() {
        // Bars showing: switch to immersive sticky mode, slide the action bar up by its own height
        // and hide the delete confirm. Example: for a 120 px bar the animation moves from y 0 to y
        // -120 over 200 ms.
        if(barsShowing) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -actionBar.getHeight());
            anim.setDuration(200);
            anim.setInterpolator(new AccelerateInterpolator(1f));
            actionBar.startAnimation(anim);
            actionBar.setVisibility(View.GONE);
            deleteConfirmButton.setVisibility(View.GONE);

            barsShowing = false;
        }
        else {
            // Bars hidden: the layout stays fullscreen but the system bars return, and the action
            // bar slides from -height back to 0. The confirm button stays hidden until delete is
            // pressed again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            TranslateAnimation anim = new TranslateAnimation(0, 0, -actionBar.getHeight(), 0);
            anim.setDuration(200);
            anim.setInterpolator(new AccelerateInterpolator(1f));
            actionBar.startAnimation(anim);
            actionBar.setVisibility(View.VISIBLE);

            barsShowing = true;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The layout must be inflated before the findViewById calls below can return its views.
        setContentView(R.layout.activity_screen_slide);

        actionBar = findViewById(R.id.lin_actionbar_screenshot_display);

        ImageView actionBarBack = findViewById(R.id.iv_actionbar_back);
        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only finishes the activity. The confirm-delete path instead removes the task.
                finish();
            }
        });

        deleteConfirmButton = findViewById(R.id.iv_actionbar_screenshot_delete_confirm);

        ImageView actionBarDelete = findViewById(R.id.iv_actionbar_screenshot_delete);
        actionBarDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First press of the two-step delete. onPageSelected hides the confirm again, so
                // the confirm cannot act on a different page than the one it appeared on.
                deleteConfirmButton.setVisibility(View.VISIBLE);
                ScreenshotUtil.showLongToast(ScreenshotDisplayActivity.this, "Press again to delete");
            }
        });

        // The method reference receives the clicked confirm button as its view, which
        // deleteScreenshot hides on success.
        deleteConfirmButton.setOnClickListener(this::deleteScreenshot);

        ImageView actionBarShare = findViewById(R.id.iv_actionbar_screenshot_share);
        actionBarShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    // The grant flags let the chosen app open the content URI. getUriForFile
                    // throws if the file lies outside the paths the provider authority exposes,
                    // and the catch below logs that.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    File image = new File(ScreenshotUtil.pathList.get(ScreenshotUtil.currentPosition));
                    Uri contentUri = FileProvider.getUriForFile(ScreenshotDisplayActivity.this, "com.lanvitix.screenshotquick.provider", image);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(shareIntent, "Share screenshot using.."));
                }
                catch (Exception e) {
                    ScreenshotUtil.logException("ERROR IN " + "ScreenshotDisplayActivity " + "Share onclick", e);
                }
            }
        });

        ViewPager mPager = findViewById(R.id.pager);
        ScreenshotPagerAdapter mPagerAdapter = new ScreenshotPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // The jump to the stored index happens before the listener is attached, so it does not
        // pass through onPageSelected; currentPosition already holds that index.
        mPager.setCurrentItem(ScreenshotUtil.currentPosition);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the shared index in step with the visible page, because share and delete
                // both read it.
                ScreenshotUtil.currentPosition = position;
                deleteConfirmButton.setVisibility(View.GONE);
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set again on each resume so that onRefresh calls reach this instance.
        ScreenshotUtil.pageTapCallback = this;

        // One second after resuming, the screen goes immersive. barsShowing is reset to false so
        // that the next onRefresh shows the bar again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                barsShowing = false;
                if(actionBar != null && actionBar.getVisibility() == View.VISIBLE) {

                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -actionBar.getHeight());
                    anim.setDuration(200);
                    anim.setInterpolator(new AccelerateInterpolator(1f));
                    actionBar.startAnimation(anim);
                    actionBar.setVisibility(View.GONE);
                }

                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }, 1000);
    }

    public class ScreenshotPagerAdapter extends FragmentStatePagerAdapter {

        public ScreenshotPagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is resumed. The state adapter destroys off-screen
            // fragments and keeps their saved state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created from its pager position alone.
            return SlidePageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return screenshotCount;
        }
    }




}

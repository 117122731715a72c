/*
 * Shows a five-star rating prompt and acts on the user's choice. Tapping a star fills the stars up
 * to it, stores APP_RATED and, after 300 ms, shows the thanks text. One to three stars then close
 * the dialog after another 1500 ms. Four or five stars close it after 100 ms and start the Play
 * in-app review flow. "Later" resets SS_TAKEN_TIMER, "Never" stores APP_RATED, and both close the
 * dialog.
 */
package app.folderchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.ScreenshotUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.lanvitix.screenshotquick.R;
import com.google.android.play.core.review.ReviewInfo;

@SuppressWarnings("FieldCanBeLocal")
public class RateAppDialog extends AlertDialog {

    /**
     * These are assigned in onCreate, so setStarStates must not run before the dialog has been
     * created.
     */
    public ImageView starOne, starTwo, starThree, starFour, starFive;

    /**
     * This is the host needed by launchReviewFlow; dismissThenRequestReview skips the review when
     * it is null.
     */
    public Activity activity;

    public RateAppDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Back presses and outside touches do not close the dialog, so it closes only through the
        // rating or dismiss buttons.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_rater);

        starOne = findViewById(R.id.img_app_rate_star_one);
        starTwo = findViewById(R.id.img_app_rate_star_two);
        starThree = findViewById(R.id.img_app_rate_star_three);
        starFour = findViewById(R.id.img_app_rate_star_four);
        starFive = findViewById(R.id.img_app_rate_star_five);

        //rating buttons
        findViewById(R.id.img_app_rate_star_border_one).setOnClickListener(this::rateOneStar);
        findViewById(R.id.img_app_rate_star_border_two).setOnClickListener(this::rateTwoStars);
        findViewById(R.id.img_app_rate_star_border_three).setOnClickListener(this::rateThreeStars);
        findViewById(R.id.img_app_rate_star_border_four).setOnClickListener(this::rateFourStars);
        findViewById(R.id.img_app_rate_star_border_five).setOnClickListener(this::rateFiveStars);
        findViewById(R.id.btn_dialog_app_rater_later).setOnClickListener(this::dismissLater);
        findViewById(R.id.btn_dialog_app_rater_never).setOnClickListener(this::dismissNever);
    }

    /**
     * Passing all zeros leaves only the first star visible, and true marks this as a low rating.
     */
    private void rateOneStar(@SuppressWarnings("unused")View v) {
        setStarStates(0, 0, 0, 0);
        onStarSelected(true);
    }

    private void rateTwoStars(@SuppressWarnings("unused")View v) {
        setStarStates(1, 0, 0, 0);
        onStarSelected(true);
    }

    private void rateThreeStars(@SuppressWarnings("unused")View v) {
        setStarStates(1, 1, 0, 0);
        onStarSelected(true);
    }

    /**
     * Ratings of four and five pass false, which routes them to the review request instead of a
     * plain dismiss.
     */
    private void rateFourStars(@SuppressWarnings("unused")View v) {
        setStarStates(1, 1, 1, 0);
        onStarSelected(false);
    }

    private void rateFiveStars(@SuppressWarnings("unused")View v) {
        setStarStates(1, 1, 1, 1);
        onStarSelected(false);
    }

    private void dismissLater(@SuppressWarnings("unused")View v) {
        // APP_RATED is left unset here, so only the timer preference is reset.
        ScreenshotUtil.putPref(getContext(), "SS_TAKEN_TIMER", 0);
        dismiss();
    }

    private void dismissNever(@SuppressWarnings("unused")View v) {
        ScreenshotUtil.putPref(getContext(), "APP_RATED", true);
        dismiss();
    }

    /**
     * The first star is always shown. Each argument hides its star when 0 and shows it otherwise,
     * so (1, 1, 0, 0) shows stars one to three.
     */
    public final void setStarStates(int secondState, int thirdState, int fourthState, int fifthState) {
        starOne.setVisibility(toStarVisibility(1));
        starTwo.setVisibility(toStarVisibility(secondState));
        starThree.setVisibility(toStarVisibility(thirdState));
        starFour.setVisibility(toStarVisibility(fourthState));
        starFive.setVisibility(toStarVisibility(fifthState));
    }

    public final int toStarVisibility(int starState) {
        return starState == 0 ? View.INVISIBLE : View.VISIBLE;
    }

    /**
     * The review info is fetched asynchronously, and onReviewInfoReady receives the finished task
     * with the same manager.
     */
    public final void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(getContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewInfoReady(manager, task));
    }

    private void onReviewInfoReady(ReviewManager manager, Task<ReviewInfo> task) {
        // A failed request is only logged and nothing is retried.
        if(task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();

            // launch review dialog
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(taskRes -> {
                // nothing to do
            });
        } else {
            // The review info request failed
            ScreenshotUtil.logInfo("IAR ERROR : " + task.getException());
        }
    }

    public final void onStarSelected(boolean isLowRating) {
        // mark the app as rated so the prompt won't show again
        ScreenshotUtil.putPref(getContext(), "APP_RATED", true);
        final AlertDialog thisDialog = this;
        // The 300 ms delay keeps the filled stars on screen briefly before the thanks text
        // appears.
        new Handler().postDelayed(() -> scheduleDismiss(isLowRating, thisDialog), 300);
    }

    private void dismissThenRequestReview(AlertDialog thisDialog) {
        // The isShowing check avoids dismissing a dialog that is already closed.
        if (thisDialog.isShowing()) thisDialog.dismiss();
        if(activity != null) {
            requestReview();
        }
    }

    private void scheduleDismiss(boolean isLowRating, AlertDialog thisDialog) {
        if(findViewById(R.id.txt_app_rate_thanks) != null)
            findViewById(R.id.txt_app_rate_thanks).setVisibility(View.VISIBLE);

        // A low rating closes about 1800 ms after the tap (300 + 1500), and a high rating closes
        // after about 400 ms (300 + 100) and then requests a review.
        if(isLowRating) {
            new Handler().postDelayed(() -> {
                if (thisDialog.isShowing()) thisDialog.dismiss();
            }, 1500);
        } else {
            new Handler().postDelayed(() -> dismissThenRequestReview(thisDialog), 100);
        }
    }
}

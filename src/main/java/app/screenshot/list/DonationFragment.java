/*
 * Shows the donation options and drives in-app billing through BillingClientHelper. On creation it
 * asks for purchase history: a purchase already found dims the three options and shows the ad-free
 * title, and none found enables them and loads their prices. Loading prices attaches click
 * handlers that start a purchase, and a purchase that succeeds closes the current task and starts
 * MainActivity again. A hidden counter on the title checks the history again and consumes a found
 * purchase, guarded by the consuming flag. The lifecycle methods switch the shared donate button,
 * back arrow and title through ScreenshotUtil.mainCallbacks.
 */
package app.screenshot.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.BillingClientHelper;
import app.ScreenshotUtil;
import app.screenshot.callback.BackPressListener;

import com.android.billingclient.api.SkuDetails;
import com.lanvitix.screenshotquick.R;
import com.lanvitix.screenshotquick.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DonationFragment extends Fragment implements BackPressListener {

    /**
     * Captured once in onCreateView; billing callbacks and toasts use this reference rather than
     * calling getActivity() again.
     */
    public Activity activity;
    /**
     * True while a consume request is pending, so further consumePurchase calls are ignored until
     * it succeeds or fails.
     */
    public boolean consuming = false;
    public TextView titleView;
    public LinearLayout layout50;
    public LinearLayout layout100;
    public LinearLayout layout300;
    public TextView price50Text;
    public TextView price100Text;
    public TextView price300Text;
    public TextView notAvailableText;
    public ProgressBar progressBar;
    /**
     * Counts taps on the title; it is reset to 0 in onCreateView and again when the threshold is
     * reached.
     */
    public int pageCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_donation, container, false);
        ScreenshotUtil.backPressListener = this;
        activity = getActivity();
        titleView = v.findViewById(R.id.txt_donate_title);
        layout50 = v.findViewById(R.id.lin_donation_50);
        layout100 = v.findViewById(R.id.lin_donation_100);
        layout300 = v.findViewById(R.id.lin_donation_300);
        price50Text = v.findViewById(R.id.txt_donation_50_price);
        price100Text = v.findViewById(R.id.txt_donation_100_price);
        price300Text = v.findViewById(R.id.txt_donation_300_price);
        notAvailableText = v.findViewById(R.id.txt_donation_not_available);
        progressBar = v.findViewById(R.id.progress_donation);
        // The helper is not stored; its result reaches this fragment only through the listener
        // methods below.
        new BillingClientHelper(activity, BillingClientHelper.BillingType.PURCHASE_HISTORY,
                new BillingClientHelper.HistoryListener() {
            @Override
            public void onHistoryFailure() {
                // No purchase history means nothing is bought yet, so the options are enabled and
                // their prices are requested.
                setOptionsEnabled(true);
                showSkuList();
            }

            @Override
            public void onHistorySuccess() {
                // A purchase was found, so the options are dimmed and blocked; the progress bar is
                // hidden here because setOptionsEnabled(false) leaves it as it is.
                setOptionsEnabled(false);
                titleView.setText(R.string.usingAdFreeVersion);
                progressBar.setVisibility(View.GONE);
            }
        });
        pageCount = 0;
        titleView.setOnClickListener(view -> onTitleClick(view));
        return v;
    }

    // Tapping the title more than 30 times consumes an existing purchase.
    private void onTitleClick(View view) {
        // Taps 1 to 30 raise the count to 30, and the 31st tap resets it to 0 and starts the
        // history check.
        if(pageCount < 30)
            pageCount++;
        else{
            pageCount = 0;
            new BillingClientHelper(activity, BillingClientHelper.BillingType.PURCHASE_HISTORY,
                    new BillingClientHelper.HistoryListener() {
                        @Override
                        public void onHistoryFailure() {
                            ScreenshotUtil.showLongToast(activity, "NOTHING TO CONSUME!");
                        }

                        @Override
                        public void onHistorySuccess() {
                            // A purchase is consumed only when the history check reports one.
                            consumePurchase();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The donate button is hidden here and shown again in onDestroy.
        ScreenshotUtil.mainCallbacks.setDonateVisibility(View.INVISIBLE);
        ScreenshotUtil.mainCallbacks.setBackVisibility(View.VISIBLE);
        ScreenshotUtil.mainCallbacks.showTitle("Donation");
        // Sets ScreenshotUtil.donationShowing when this screen comes to the front.
        ScreenshotUtil.donationShowing = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The donate button stays hidden for as long as this fragment exists, not just while it is
        // in front.
        ScreenshotUtil.mainCallbacks.setDonateVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        ScreenshotUtil.mainCallbacks.replaceFragment(true, new ScreenshotsFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back arrow is hidden whenever this screen leaves the front and shown again in
        // onResume.
        ScreenshotUtil.mainCallbacks.setBackVisibility(View.INVISIBLE);
    }

    public final void consumePurchase() {
        // The flag is cleared in both the success and the failure callback, so a later attempt can
        // run after either outcome.
        if (!consuming) {
            consuming = true;
            new BillingClientHelper(activity, BillingClientHelper.BillingType.CONSUME,
                    new BillingClientHelper.ConsumeListener() {
                @Override
                public void onConsumeSuccess() {
                    consuming = false;
                    ScreenshotUtil.showLongToast(activity, "CONSUMED!");
                    // Throws a NullPointerException if no activity was captured; otherwise it
                    // closes the task and starts MainActivity again.
                    Objects.requireNonNull(activity).finishAndRemoveTask();
                    startActivity(new Intent(activity,
                            MainActivity.class));
                }

                @Override
                public void onConsumeFailure() {
                    consuming = false;
                    ScreenshotUtil.showLongToast(activity, "CONSUME ERROR!");
                }
            });
        }
    }

    public final void showSkuList() {
        // Asks for details on the three product ids that the switch below maps to the three rows.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("com.squick.50");
        skuList.add("com.squick.100");
        skuList.add("com.squick.300");
        new BillingClientHelper(activity, BillingClientHelper.BillingType.SKU_LIST, skuList,
                new BillingClientHelper.SkuListListener() {
            @Override
            public void onSkuListFailure() {
                progressBar.setVisibility(View.GONE);
                // On failure the options stay dimmed and the not-available text is shown.
                setOptionsEnabled(false);
            }

            @Override
            public void onSkuListSuccess(List<SkuDetails> list) {
                setOptionsEnabled(true);
                for (SkuDetails skuDetails : list) {
                    String title = skuDetails.c() + " " + skuDetails.b();
                    // Entries are matched by this string: "android.test.purchased" falls through
                    // to the first row, and any other value sets no text and attaches no listener.
                    switch (skuDetails.d()) {
                        case "android.test.purchased":
                        case "com.squick.50":
                            price50Text.setText(title);
                            // Click handlers are attached only here, so a row whose product did
                            // not come back is clickable but does nothing.
                            layout50.setOnClickListener((view -> select50Sku(skuDetails, view)));
                            break;
                        case "com.squick.100":
                            price100Text.setText(title);
                            layout100.setOnClickListener((view -> select100Sku(skuDetails, view)));
                            break;
                        case "com.squick.300":
                            price300Text.setText(title);
                            layout300.setOnClickListener((view -> select300Sku(skuDetails, view)));
                            break;
                    }
                }
                // Hidden after the loop, so the bar disappears even if the list was empty.
                progressBar.setVisibility(View.GONE);
            }

            private void select50Sku(SkuDetails skuDetails, View view) {
                purchaseSku(skuDetails);
            }

            private void select100Sku(SkuDetails skuDetails, View view) {
                purchaseSku(skuDetails);
            }

            private void select300Sku(SkuDetails skuDetails, View view) {
                purchaseSku(skuDetails);
            }
        });
    }

    /**
     * Enabling hides the not-available text and the progress bar and makes all three rows opaque
     * and clickable. Disabling shows the text, sets the rows to half opacity and makes them not
     * clickable, but leaves the progress bar to the caller.
     */
    public final void setOptionsEnabled(boolean enable) {
        if (enable) {
            notAvailableText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            layout50.setAlpha(1.0f);
            layout50.setClickable(true);
            layout100.setAlpha(1.0f);
            layout100.setClickable(true);
            layout300.setAlpha(1.0f);
            layout300.setClickable(true);
        } else {
            notAvailableText.setVisibility(View.VISIBLE);
            layout50.setAlpha(0.5f);
            layout50.setClickable(false);
            layout100.setAlpha(0.5f);
            layout100.setClickable(false);
            layout300.setAlpha(0.5f);
            layout300.setClickable(false);
        }
    }

    /**
     * Starts a purchase of the given product; cancelling shows a pending-transaction toast,
     * failure does nothing, and success closes the task and starts MainActivity again.
     */
    public final void purchaseSku(SkuDetails sku) {
        new BillingClientHelper(activity, BillingClientHelper.BillingType.PURCHASE, sku,
                new BillingClientHelper.PurchaseListener() {
            @Override
            public void onPurchaseCancel() {
                ScreenshotUtil.showShortToast(activity,
                        "Please complete pending transaction using previously selected payment method.");
            }

            @Override
            public void onPurchaseFailure() {
            }

            @Override
            public void onPurchaseSuccess() {
                ScreenshotUtil.showShortToast(activity,
                        "Your support helps us a lot to develop more. Enjoy Ads free version.");
                activity.finishAndRemoveTask();
                startActivity(new Intent(activity, MainActivity.class));
            }
        });
    }
}

/*
 * Shows the screenshots folder as a square-cell grid with multi-selection. onCreateView works out
 * the column count and may start a gallery rescan, then starts a ScreenshotLoader. The loader and
 * FileDeleter call back through onListEvent, which moves work to the UI thread only while the grid
 * is resumed. That work either rebuilds the adapter or notifies the current one. All list state
 * lives in static ScreenshotUtil fields, so an adapter position is always an index into pathList.
 */
package app.screenshot.list;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ScreenshotUtil;
import app.adapter.SelectableAdapter;
import app.screenshot.GalleryRefresher;
import app.screenshot.ScreenshotLoader;
import app.screenshot.callback.BackPressListener;
import app.screenshot.callback.ListCallbacks;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.lanvitix.screenshotquick.R;
import com.lanvitix.screenshotquick.activities.ScreenshotDisplayActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of screenshots built from ScreenshotUtil.pathList. Selected paths live in
 * ScreenshotUtil.selectedPaths, which FileDeleter also reads and empties.
 */
public class ScreenshotsFragment extends Fragment implements ListCallbacks, BackPressListener {

    public RecyclerView recyclerView;
    public TextView emptyText;

    /**
     * Replaced with a new instance on every full refresh, so old references go stale.
     */
    public ScreenshotAdapter adapter;

    /**
     * Pixel side of each square cell. It is set in onCreateView and read by every
     * ScreenshotViewHolder, so holders must not be created earlier.
     */
    public int itemWidth;

    @Override
    public void onResume() {
        super.onResume();
        ScreenshotUtil.mainCallbacks.showTitle("Screenshot Quick");
        // Registers this fragment as the target of loader and deleter events. gridResumed
        // gates postRefresh and postCreatedUpdate, so events that arrive while paused are dropped.
        ScreenshotUtil.listener = this;
        ScreenshotUtil.gridResumed = true;
        ScreenshotUtil.colorPickerShowing = false;
        ScreenshotUtil.donationShowing = false;
        // The flag is cleared before replacing, so the new instance's onResume does not replace
        // itself again.
        if (ScreenshotUtil.recreateFragment) {
            ScreenshotUtil.recreateFragment = false;
            ScreenshotUtil.mainCallbacks.replaceFragment(true, new ScreenshotsFragment());
        }
        // Zero means the top, so there is nothing to restore.
        if (ScreenshotUtil.scrollPosition > 0) {
            // restore the saved scroll position once the list is laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires many times, so the listener removes itself and restores
                    // only once.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    recyclerView.scrollToPosition(ScreenshotUtil.scrollPosition);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenshotUtil.gridResumed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screenshots_list, container, false);
        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Registered as soon as the view exists, while the list listener waits for onResume.
        ScreenshotUtil.backPressListener = this;
        emptyText = rootView.findViewById(R.id.txt_no_images_found);

        recyclerView = rootView.findViewById(R.id.screenshots_recycler);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Saved only when scrolling stops, to avoid work on every scroll frame.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    captureScrollPosition();
                }
            }
        });
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float gridPaddingPx = getResources().getDimension(R.dimen.grid_margin);
        // number of grid columns that fit into the screen width
        int columnCount = (int) (dpWidth / (int) (gridPaddingPx / ScreenshotUtil.density));
        // Integer division: 1080 / 3 gives 360 px cells, and any remainder pixels go unused.
        itemWidth = displayMetrics.widthPixels / columnCount;
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        File directory = ScreenshotUtil.getScreenshotDir(getContext());
        // With AsyncTask's default serial executor, the loader below starts only after a rescan
        // task, if any, has finished.
        refreshGallery(directory);
        ScreenshotLoader screenshotLoader = new ScreenshotLoader(directory);
        // Its IS_REFRESH reaches onListEvent only if this fragment has already registered as
        // listener in onResume.
        screenshotLoader.execute();
        return rootView;
    }

    public final void refreshGallery(File directory) {
        // Only an explicit false starts the rescan; null behaves like true and skips it.
        Boolean isRefreshed = (Boolean) ScreenshotUtil.getPref(requireContext(), "REFRESH_ALL");
        if (isRefreshed != null && !isRefreshed) {
            GalleryRefresher galleryRefresher = new GalleryRefresher(getContext(), directory, new GalleryRefresher.RefreshCallbacks() {
                @Override
                public void onLoaded(String[] paths) {
                    // Runs on the worker thread of GalleryRefresher.
                    ScreenshotUtil.refreshMediaAll("WHOLE GALLERY", getContext(), paths);
                }

                @Override
                public void onComplete() {
                    // Set to true even when listing failed, because onComplete runs either way, so
                    // later views skip the rescan.
                    ScreenshotUtil.putPref(requireContext(), "REFRESH_ALL", true);
                }
            });
            galleryRefresher.execute();
        }
    }

    @Override
    public void onListEvent(ListEvent listEvent) {
        // IS_CREATED and IS_DELETED share one path, and refreshAfterCreate tells them apart by the
        // event.
        switch (listEvent) {
            case IS_REFRESH:
                postRefresh();
                break;
            case IS_CREATED:
                postCreatedUpdate(listEvent);
                break;
            case IS_DELETED:
                postCreatedUpdate(listEvent);
                break;
        }
    }


    public final void postRefresh() {
        if (ScreenshotUtil.gridResumed) {
            // Dropped while paused. When called from onPostExecute it is already on the main
            // thread, so the refresh runs at once.
            requireActivity().runOnUiThread(() -> refreshWholeList());
        }
    }

    /**
     * Builds a fresh adapter, then reselects every path still in selectedPaths so the selection
     * survives a reload. indexOf gives -1 for a path no longer listed, and that value is passed on
     * unchanged.
     */
    private void refreshWholeList() {
        try {
            updateEmptyText();
            adapter = new ScreenshotAdapter();
            recyclerView.setAdapter(adapter);
            for (String path : ScreenshotUtil.selectedPaths) {
                int index = ScreenshotUtil.pathList.indexOf(path);
                adapter.selectItem(index);
            }
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN ScreenshotList IN refreshWholeList", e);
        }
    }

    public final void postCreatedUpdate(ListEvent event) {
        if (ScreenshotUtil.gridResumed) {
            // Needed because FileDeleter posts IS_DELETED from its worker thread.
            requireActivity().runOnUiThread(() -> refreshAfterCreate(event));
        }
    }

    public final void captureScrollPosition() {
        LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Stores the last visible item. scrollToPosition later brings that item back into view.
        ScreenshotUtil.scrollPosition = layoutManager != null ? layoutManager.findLastVisibleItemPosition() : 0;
    }

    /**
     * Holds no data of its own: items are read from pathList at bind time, so the list must not
     * change without a notify.
     */
    public class ScreenshotAdapter extends SelectableAdapter<ScreenshotAdapter.ScreenshotViewHolder> {

        @Override
        public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_screenshot_list_item, parent, false);
            return new ScreenshotViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ScreenshotViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            try {
                ArrayList<String> paths = ScreenshotUtil.pathList;
                // An empty list or a null entry skips loading for this cell.
                if (paths.size() > 0 && paths.get(position) != null) {
                    final Uri urii = Uri.fromFile(new File(paths.get(position)));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Decodes at 256 x 256 and centre-crops, so each thumbnail fills its square
                    // cell whatever the image's shape. The spinner is hidden on success and on
                    // error.
                    Picasso.get().load(urii).resize(256, 256).centerCrop().into(holder.thumbnail, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            ScreenshotUtil.logException("ERROR IN ScreenshotsList IN onBindViewHolder", e);
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                ScreenshotUtil.logException("ERROR ", e);
            }
        }

        @Override
        public int getItemCount() {
            return ScreenshotUtil.pathList.size();
        }

        private void onItemClick(int position, View v) {
            Animation anim = new AlphaAnimation(1.0f, 0.5f);
            // Fades to half opacity in 5 ms and reverses once, which gives a short blink ending at
            // full opacity.
            anim.setDuration(5);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);
            v.startAnimation(anim);
            // The display activity gets no intent extras, so the tapped index is handed over
            // through this shared field.
            ScreenshotUtil.currentPosition = position;
            // Saved so that coming back from the display activity restores this spot.
            captureScrollPosition();
            ScreenshotsFragment.this.startActivity(new Intent(ScreenshotsFragment.this.getActivity(), ScreenshotDisplayActivity.class));
        }

        @Override
        public View.OnClickListener createClickListener(ScreenshotViewHolder holder, int position) {
            return (v) -> onItemClick(position, v);
        }

        @Override
        public void onSelectionChanged(View view, boolean isSelected, Integer pos) {
            ImageView tickImage = view.findViewById(R.id.img_screenshot_list_item_tick);
            // pos is an index into pathList, so the path, not the position, is what the selection
            // stores.
            String path = ScreenshotUtil.pathList.get(pos);
            if (isSelected) {
                // Keeps selectedPaths free of duplicates, so one remove per path in FileDeleter
                // empties it.
                if (!ScreenshotUtil.selectedPaths.contains(path)) {
                    ScreenshotUtil.selectedPaths.add(path);
                }
                tickImage.setVisibility(View.VISIBLE);
            } else {
                ScreenshotUtil.selectedPaths.remove(path);
                tickImage.setVisibility(View.INVISIBLE);
            }
            // The delete button is shown exactly while at least one path is selected.
            ScreenshotUtil.mainCallbacks.setDeleteVisible(ScreenshotUtil.selectedPaths.size() > 0);
        }


        @Override
        public void onDataChanged() {
            super.onDataChanged();
            ScreenshotUtil.mainCallbacks.setDeleteVisible(ScreenshotUtil.selectedPaths.size() > 0);
        }


        public class ScreenshotViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail, tickIcon;
            public ProgressBar progressBar;

            public ScreenshotViewHolder(View view) {
                super(view);
                final View v = view.findViewById(R.id.rel_ss_list_item_main);
                // Makes each cell an itemWidth square, so the columns fill the screen width.
                v.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
                thumbnail = view.findViewById(R.id.img_screenshot_list_item);
                tickIcon = view.findViewById(R.id.img_screenshot_list_item_tick);
                progressBar = view.findViewById(R.id.progress_screenshot_list_item);
            }
        }
    }

    public final void updateEmptyText() {
        if(emptyText != null) {
            // The empty-state text shows only when pathList has no entries.
            emptyText.setVisibility(ScreenshotUtil.pathList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshAfterCreate(ListEvent event) {
        updateEmptyText();
        // A created event that leaves exactly one path binds a new adapter before notifying,
        // instead of relying on the current one.
        if (event == ListEvent.IS_CREATED && ScreenshotUtil.pathList.size() == 1) {
            adapter = new ScreenshotAdapter();
            recyclerView.setAdapter(adapter);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.onDataChanged();
        }
        // Runs after both created and deleted events; after a delete, FileDeleter has already
        // emptied the list.
        ScreenshotUtil.selectedPaths.clear();
    }

    @Override
    public void onBackPressed() {
        // Back clears the selection first. Only with nothing selected does it leave, resetting
        // scrollPosition so the next launch starts at the top.
        if (ScreenshotUtil.selectedPaths.size() > 0) {
            ScreenshotUtil.selectedPaths.clear();
            // The selection is now empty, so the adapter's onDataChanged hides the delete button.
            adapter.onDataChanged();
        } else {
            if(getActivity() != null) {
                ScreenshotUtil.scrollPosition = 0;
                getActivity().finishAndRemoveTask();
            }
        }
    }

    @Override
    public void setTopMargin(int topMargin) {
        try {
            // New MATCH_PARENT params replace those from the layout, and only the top margin is
            // set.
            RelativeLayout.LayoutParams rec_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rec_lp.setMargins(0, topMargin, 0, 0);
            recyclerView.setLayoutParams(rec_lp);
            // Jumps back to the first item after the margin changes.
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {
            ScreenshotUtil.logException("ERROR IN ScreenshotsList IN onAppUpdateAvailable", e);
        }

    }

    /**
     * IS_REFRESH rebuilds the adapter and reapplies the selection; the other two notify the
     * existing adapter and clear the selection.
     */
    public enum ListEvent {
        IS_REFRESH,
        IS_CREATED,
        IS_DELETED
    }
}

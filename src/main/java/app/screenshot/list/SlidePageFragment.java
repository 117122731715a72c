package app.screenshot.list;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.ScreenshotUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import com.lanvitix.screenshotquick.R;
import com.lanvitix.screenshotquick.controls.TouchImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is used as fragment for one page of the image slider.
 */
public class SlidePageFragment extends Fragment {

    /**
     * Index into ScreenshotUtil.pathList. It is read from the arguments in onCreate and stays 0 if there
     * are none.
     */
    public int pageIndex;

    /**
     * This method is used for passing data to fragment.
     *
     * @param page Page index.
     * @return New instance of fragment.
     */
    public static SlidePageFragment newInstance(int page) {
        SlidePageFragment fragment = new SlidePageFragment();
        Bundle args = new Bundle();
        // onCreate reads this "page" key back when the fragment is created.
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageIndex = getArguments().getInt("page");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        final TouchImageView imageView = rootView
                .findViewById(R.id.touch_iv_screen_slide_image);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenshotUtil.pageTapCallback.onRefresh();
            }
        });
        ArrayList<String> list = ScreenshotUtil.pathList;
        // For an empty or missing list, or an index past its end, no image load starts and the
        // layout keeps its initial state.
        if (list != null && list.size() > 0 && list.size() > pageIndex) {
            Uri imageUri = Uri.fromFile(new File(list.get(pageIndex)));
            final ProgressBar progressBar = rootView.findViewById(R.id.progress);
            Picasso.get().load(imageUri).into(imageView, new Callback() {
                // The progress bar is hidden on both outcomes. On failure the no-images text is
                // also shown.
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                    rootView.findViewById(R.id.txt_no_images_found).setVisibility(View.VISIBLE);
                }
            });
        }
        return rootView;
    }
}

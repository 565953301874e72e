/*
 * Shows an optional image above a vertical stack of text lines, both taken from the fragment's
 * arguments rather than from fields set by the caller.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** The plainest screen of a store step (cart, product details, thank-you): an image when given, then lines of text. */
public class StoreInfoFragment extends ConduitFragment {

    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_LINES = "lines";

    private String mImageUrl;
    private List<String> mLines;

    /**
     * Needed by the framework, which rebuilds the fragment with this constructor and restores its
     * arguments, so onCreateView reads everything from them.
     */
    public StoreInfoFragment() {
    }

    public StoreInfoFragment(String imageUrl, List<String> lines) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        // Copied into an ArrayList because the bundle stores only that list type; later changes to
        // the caller's list do not reach the screen.
        args.putStringArrayList(ARG_LINES, new ArrayList<>(lines));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageUrl = requireArguments().getString(ARG_IMAGE_URL);
        mLines = requireArguments().getStringArrayList(ARG_LINES);
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.UI.convertDpToPx(16);
        view.setPadding(padding, padding, padding, padding);
        // A null url means no image view at all. A blank url shows the placeholder without loading
        // anything. Any other url keeps the placeholder until the loader replaces it.
        if (mImageUrl != null) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            if (!Utils.Strings.isBlankString(mImageUrl)) {
                ImageLoader.getInstance().loadImage(image, mImageUrl, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
            }
            // A 160 dp square.
            view.addView(image, new LinearLayout.LayoutParams(Utils.UI.convertDpToPx(160), Utils.UI.convertDpToPx(160)));
        }
        for (String line : mLines) {
            TextView text = new TextView(getContext());
            text.setText(line);
            // 18 scaled pixels, the unit setTextSize uses by default.
            text.setTextSize(18);
            view.addView(text);
        }
        return view;
    }
}

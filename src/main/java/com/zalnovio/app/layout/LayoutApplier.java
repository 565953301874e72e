/*
 * Walks a view tree depth-first, parent before children. For each view whose tag is a String, it
 * treats every whitespace-separated word as a colour name looked up in AppEngine. Colour strings
 * are parsed with Color.parseColor, and words with no colour, such as corner specs, are skipped.
 */
package com.zalnovio.app.layout;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.initialization.AppEngine;

/**
 * Colours views by their String tags, named after the colour tags of the app's "default" scheme: a tag
 * ending in "Bg" colours the background (rounded by a "round_edges_tl_tr_br_bl" tag, in dp), others the
 * text of a TextView.
 */
public class LayoutApplier {

    private static final String DEFAULT_SCHEME = "default";
    private static final String ROUND_EDGES = "round_edges_";
    private static final LayoutApplier sInstance = new LayoutApplier();

    public static LayoutApplier getInstance() {
        return sInstance;
    }

    public void applyColors(View root) {
        if (root.getTag() instanceof String) {
            applyTag(root, ((String) root.getTag()).split("\\s+"));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyColors(group.getChildAt(i));
            }
        }
    }

    private void applyTag(View view, String[] tags) {
        for (String tag : tags) {
            String color = AppEngine.getInstance().getColor(tag, DEFAULT_SCHEME);
            if (color == null) {
                continue;
            }
            if (tag.endsWith("Bg")) {
                Drawable background = view.getBackground();
                // An existing GradientDrawable background is recoloured in place; any other
                // background is replaced by a new plain shape.
                GradientDrawable shape = background instanceof GradientDrawable ? (GradientDrawable) background : new GradientDrawable();
                shape.setColor(Color.parseColor(color));
                // Scans all the words of the tag again, so the corner spec may come before or
                // after the Bg word.
                for (String edges : tags) {
                    if (edges.startsWith(ROUND_EDGES)) {
                        String[] r = edges.substring(ROUND_EDGES.length()).split("_");
                        float[] radii = new float[8];
                        // The eight radii are x,y pairs for top-left, top-right, bottom-right and
                        // bottom-left, and i/2 gives both values of a corner the same number.
                        // Example: round_edges_8_8_0_0 rounds only the top corners, by 8 dp; with
                        // fewer than four numbers the remaining corners stay 0.
                        for (int i = 0; i < 8 && i / 2 < r.length; i++) {
                            radii[i] = Utils.UI.convertDpToPx(Float.parseFloat(r[i / 2]));
                        }
                        shape.setCornerRadii(radii);
                    }
                }
                view.setBackground(shape);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.parseColor(color));
            }
        }
    }

    /** The colour of tag in the scheme, black when the scheme has none. */
    public int getColorForTag(String tag, String scheme) {
        String color = AppEngine.getInstance().getColor(tag, scheme);
        return color == null ? Color.BLACK : Color.parseColor(color);
    }
}

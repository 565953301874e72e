/*
 * Builds a swipe-to-reveal row by moving the last child (the surface) with setTranslationX over
 * the bottom view given to addDrag. onInterceptTouchEvent feeds non-UP events into onTouchEvent,
 * so a drag that starts over a clickable child is still caught once it passes the touch slop. DOWN
 * records the start, MOVE clamps the offset between closed and the bottom view's width, and UP
 * snaps open or closed at the halfway point, notifying listeners throughout.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose top (surface) view is dragged sideways to reveal the bottom view laid under it at one edge
 * (the API of daimajia's AndroidSwipeLayout as far as this app uses it). A tap without a drag clicks the
 * row of its AdapterView.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown }

    public enum DragEdge { Left, Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private DragEdge mDragEdge = DragEdge.Left;
    private View mBottomView;
    private boolean mLeftSwipeEnabled;
    private boolean mRightSwipeEnabled;
    private float mDownX;
    /**
     * Surface translation at DOWN; zero means this drag opens from closed, anything else means it
     * closes.
     */
    private float mDownOffset;
    private boolean mDragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
    }

    /** A drag to the left reveals the view at the right edge. */
    public void setLeftSwipeEnabled(boolean enabled) {
        mLeftSwipeEnabled = enabled;
    }

    /** A drag to the right reveals the view at the left edge. */
    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    /** The bottom view revealed at that edge; the row starts closed (the bottom view hidden from touches). */
    public void addDrag(DragEdge edge, View bottomView) {
        mDragEdge = edge;
        mBottomView = bottomView;
        bottomView.setVisibility(INVISIBLE);
        // A surface left translated is snapped back so the row starts closed, and listeners get
        // onClose for it.
        if (getSurfaceView().getTranslationX() != 0) {
            getSurfaceView().setTranslationX(0);
            for (SwipeListener listener : mListeners) listener.onClose(this);
        }
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        mListeners.clear();
    }

    /**
     * The last child is drawn above the earlier ones, so it covers the bottom view.
     */
    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Skipping UP here means that when a child holds the gesture without a drag, the child
        // handles the release itself.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            onTouchEvent(event);
        }
        // Returning true once a drag has started takes the rest of the gesture away from the
        // child.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = getSurfaceView();
        // dx is measured from the DOWN point; on DOWN itself it uses the previous start and is
        // discarded.
        float dx = event.getX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownOffset = surface.getTranslationX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only past the touch slop and only if that edge's direction is
                // enabled: a Left edge needs right swipes, a Right edge needs left swipes. A
                // wrong-way move is stopped by the clamp below.
                if (!mDragging && Math.abs(dx) > mTouchSlop && mBottomView != null
                        && (mDragEdge == DragEdge.Left ? mRightSwipeEnabled : mLeftSwipeEnabled)) {
                    mDragging = true;
                    mBottomView.setVisibility(VISIBLE);
                    // Keeps a scrolling parent from taking over the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (SwipeListener listener : mListeners) {
                        if (mDownOffset == 0) listener.onStartOpen(this); else listener.onStartClose(this);
                    }
                }
                if (mDragging) {
                    int width = mBottomView.getWidth();
                    // Clamps to [0, width] for a Left edge or [-width, 0] for a Right edge; e.g.
                    // width 200, open at 200, dx -50 gives 150.
                    float offset = mDragEdge == DragEdge.Left ? Math.max(0, Math.min(width, mDownOffset + dx))
                            : Math.min(0, Math.max(-width, mDownOffset + dx));
                    surface.setTranslationX(offset);
                    for (SwipeListener listener : mListeners) listener.onUpdate(this, (int) offset, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    for (SwipeListener listener : mListeners) listener.onHandRelease(this, 0, 0);
                    // Snaps open only past half the bottom view's width: with width 200, a release
                    // at 120 opens to 200 and a release at 90 closes to 0.
                    boolean open = Math.abs(surface.getTranslationX()) > mBottomView.getWidth() / 2f;
                    surface.setTranslationX(open ? (mDragEdge == DragEdge.Left ? 1 : -1) * mBottomView.getWidth() : 0);
                    mBottomView.setVisibility(open ? VISIBLE : INVISIBLE);
                    for (SwipeListener listener : mListeners) if (open) listener.onOpen(this); else listener.onClose(this);
                } else if (getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) getParent();
                    int position = list.getPositionForView(this);
                    list.performItemClick(this, position, list.getItemIdAtPosition(position));
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}

/*
 * Detects soft keyboard show and hide events by watching how much of a content view's window is
 * covered, and notifies listeners grouped under a string tag. Listeners are stored in a map from
 * tag to list. `addContentView` attaches a layout listener to a view, and that listener notifies
 * only the list registered under the same tag, so callers pair a content view and its listeners
 * through one tag. The first measurement after attaching sets a baseline, and later changes in
 * covered height are read as the keyboard opening or closing. `hideKeyBoard` closes the keyboard
 * for an activity independently of the listeners.
 */
package com.zalnovio.app.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class KeyboardListenerManager {

	public interface SoftKeyboardListener {
		void onKeyboardHidden();

		void onKeyBoardShown();
	}

	private static KeyboardListenerManager sInstance;
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created on the first call and then reused, so every caller shares one listener map.
	 */
	public static KeyboardListenerManager getInstance() {
		if (sInstance == null)
			sInstance = new KeyboardListenerManager();

		return sInstance;
	}

	HashMap<String, List<SoftKeyboardListener>> mListenersMap = new HashMap<>();

	/**
	 * An empty list is created for a new tag even when `listener` is null, and a listener already
	 * in the list is not added twice.
	 */
	public void addSoftKeyboardListener(SoftKeyboardListener listener, String tag) {
		List<SoftKeyboardListener> listeners = null;
		if (mListenersMap.containsKey(tag)) {
			listeners = mListenersMap.get(tag);
		} else {
			listeners = new LinkedList<>();
			mListenersMap.put(tag, listeners);
		}

		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The tag's entry stays in the map even when its list becomes empty; only `clear` removes it.
	 */
	public void removeSoftKeyboardListener(SoftKeyboardListener listener, String tag) {
		if (mListenersMap.containsKey(tag)) {
			final List<SoftKeyboardListener> listeners = mListenersMap.get(tag);
			if (listener != null && listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}

	}

	private void notifyKeyboardListeners(boolean isHidden, String tag) {
		Utils.Log.i(TAG, "Notifying listeners on keyboard state modify: " + (isHidden ? "closed" : "Open"));
		if (mListenersMap.containsKey(tag)) {
			for (SoftKeyboardListener listener : mListenersMap.get(tag)) {
				if (isHidden) {
					listener.onKeyboardHidden();
				} else {
					listener.onKeyBoardShown();
				}
			}
		}
	}

	public void addContentView(final View contentView, final String tag) {
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

			// `-1` marks that no baseline has been measured yet for this view.
			private int previousHeightDiff = -1;

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				// Covered height is the root view height minus the visible frame height; for
				// example, root 1920 with visible frame 0..1800 gives 120 as the baseline, and a
				// keyboard shrinking the frame to 0..1000 gives 920.
				int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);
				Utils.Log.d(TAG, "heightDiff: " + heightDiff + ", previousHeightDiff: " + previousHeightDiff);
				// Layout passes with an unchanged covered height fire nothing, so listeners hear
				// only real transitions.
				if (heightDiff != previousHeightDiff) {
					if (-1 == previousHeightDiff) {
						previousHeightDiff = heightDiff;
					} else {
						// A smaller covered height means the keyboard closed; tracing the example,
						// going from 920 back to 120 reports hidden, while going from 120 to 920
						// reports shown.
						boolean isHidden = heightDiff < previousHeightDiff;
						previousHeightDiff = heightDiff;
						notifyKeyboardListeners(isHidden, tag);
					}
				}
			}
			
		};
		// Each call registers another layout listener on the view's tree.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	/**
	 * Empties and removes the tag's list, so a later `addSoftKeyboardListener` with that tag
	 * starts a fresh list.
	 */
	public void clear(String tag) {
		if (mListenersMap.containsKey(tag)) {
			mListenersMap.get(tag).clear();
			mListenersMap.remove(tag);
		}

	}
	
	public void hideKeyBoard(FragmentActivity hostActivity) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
					hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Before Honeycomb, the token comes straight from the window's focused view; later
			// versions hide the keyboard only while it is accepting text and a view has focus,
			// then also set the window's soft input mode to hidden.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				inputManager.hideSoftInputFromWindow(hostActivity.getWindow()
						.getCurrentFocus().getWindowToken(), 0);
			} else {
				if (inputManager.isAcceptingText()) {
					View currentFocus = hostActivity.getCurrentFocus();
					if (currentFocus != null) {
						inputManager.hideSoftInputFromWindow(
								currentFocus.getWindowToken(), 0);
					}
				}
				hostActivity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			}
		}catch (Exception e) {
			// Any failure, such as a missing focused view, is logged with its message and the call
			// returns normally.
			Utils.Log.e(TAG, e.getMessage());
		}
		
	}
}

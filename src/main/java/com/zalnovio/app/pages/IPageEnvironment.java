/*
 * Declares what a page host gives its pages: header actions that can be added, cleared and looked
 * up by id, and one back listener. Action is a mutable value built by its Builder. Its badge text
 * and badge view can be set in either order, and whichever comes second shows the text.
 */
package com.zalnovio.app.pages;

import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import org.json.JSONObject;

/** What a page's host offers it: the header's actions and back handling. */
public interface IPageEnvironment {

    void addAction(Action action);

    void emptyActions();

    /** The shown action with that id, null when none. */
    Action getAction(int id);

    void setBackListener(BackListener listener);

    interface BackListener {
        boolean hasBackAction();

        boolean handleBackPressed();
    }

    /** A header action: icon, title, priority (higher first), id, badge and what a click does. */
    class Action {
        /**
         * Holds a drawable resource id, as set by setActionIcon.
         */
        private int mIcon;
        private String mTitle;
        private int mPriority;
        private int mId;
        private ActionResponder mResponder;
        private String mBadge;
        private boolean mBadgeCenter;
        private String mBadgeTextColorTag;
        private int mBadgeBg;
        /**
         * Set by the host through setBadgeView; until then it is null and badge text is only
         * stored.
         */
        private TextView mBadgeView;

        public int getIcon() { return mIcon; }
        public String getTitle() { return mTitle; }
        public int getPriority() { return mPriority; }
        public int getId() { return mId; }
        public ActionResponder getResponder() { return mResponder; }
        public boolean isBadgeCenter() { return mBadgeCenter; }
        public String getBadgeTextColorTag() { return mBadgeTextColorTag; }
        public int getBadgeBg() { return mBadgeBg; }

        public void setBadge(String text) {
            mBadge = text;
            showBadge();
        }

        /** The view that shows the badge from now on. */
        public void setBadgeView(TextView badgeView) {
            mBadgeView = badgeView;
            showBadge();
        }

        private void showBadge() {
            if (mBadgeView != null) {
                mBadgeView.setText(mBadge);
                // Text that Utils.Strings.isBlankString reports blank hides the view instead of
                // showing an empty badge.
                mBadgeView.setVisibility(Utils.Strings.isBlankString(mBadge) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Called with the pressed Action itself, so one responder can serve several actions and
         * tell them apart by getId.
         */
        public interface ActionResponder {
            void onActionPressed(Action action);
        }

        public static class Builder {
            private final Action mAction = new Action();

            public Builder setActionIcon(int drawableRes) { mAction.mIcon = drawableRes; return this; }
            public Builder setActionTitle(String lmsKey, JSONObject translation) {
                // The title is translated once here, so the Action stores the resulting text, not
                // the key.
                mAction.mTitle = Utils.Strings.getTranslatedText(lmsKey, translation);
                return this;
            }
            public Builder setActionPriority(int priority) { mAction.mPriority = priority; return this; }
            public Builder setActionId(int id) { mAction.mId = id; return this; }
            public Builder setActionResponder(ActionResponder responder) { mAction.mResponder = responder; return this; }
            public Builder setBadgeCenter(boolean center) { mAction.mBadgeCenter = center; return this; }
            public Builder setBadgeTextColorTag(String tag) { mAction.mBadgeTextColorTag = tag; return this; }
            /**
             * An int value, while the badge text colour is given as a tag name.
             */
            public Builder setBadgeBg(int color) { mAction.mBadgeBg = color; return this; }
            public Builder setBadgeBorder(int border) { return this; }

            public Action build() {
                // Returns the builder's own Action, so later builder calls still change it.
                return mAction;
            }
        }
    }
}

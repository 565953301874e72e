/*
 * Builds the app's main window from the pages in AppEngine and acts as the IPageEnvironment that
 * page fragments talk to. onCreate registers the activity in the Injector, makes one controller
 * and one navigation entry for each page type it knows, and opens the page named by EXTRA_PAGE_ID,
 * or else the first one. Page fragments then fill the header through emptyActions and addAction
 * and set a back listener. Back presses go to that listener first, then to the fragment back
 * stack, and otherwise close the activity. onDestroy removes the registration that onCreate made.
 */
package com.zalnovio.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.custom.CustomController;
import com.zalnovio.app.pages.custom.data.ICustomPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.ScratchController;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.ordering.OrderingController;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.store.StoreController;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.pages.web_links.WebLinksController;
import com.zalnovio.app.pages.web_links.data.IWebLinksPageData;
import com.zalnovio.app.pages.web_page.WebPageController;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The app's window: a header with the page title and actions, a navigation row of the pages, and app_content. */
public class ConduitFragAct extends FragmentActivity implements IPageEnvironment {

    public static final String EXTRA_PAGE_ID = "page_id";

    /**
     * Only pages that createController could handle are in this list, so its indexes can differ
     * from the indexes in AppEngine's page list.
     */
    private final List<BasePageController<?>> mControllers = new ArrayList<>();
    /**
     * Kept sorted by descending priority, and rebuilt into the header row on every addAction call.
     */
    private final List<Action> mActions = new ArrayList<>();
    private BackListener mBackListener;
    private TextView mTitle;
    private ViewGroup mActionsRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conduit_frag_act);
        // Lets other code inject the environment through IPageEnvironment; onDestroy unregisters
        // the same key and instance.
        Injector.getInstance().register(IPageEnvironment.class, this);
        mTitle = findViewById(R.id.header_title);
        mActionsRow = findViewById(R.id.header_actions);
        ViewGroup navigation = findViewById(R.id.navigation_row);
        String selectedPageId = getIntent().getStringExtra(EXTRA_PAGE_ID);
        // This is an index into mControllers, not into the page list. Example: pages [web,
        // unknown, store] with the extra naming the store page give selected = 1, because the
        // unknown page is skipped.
        int selected = 0;
        for (IPageData<?> page : AppEngine.getInstance().getPages()) {
            BasePageController<?> controller = createController(page);
            if (controller == null) {
                continue;
            }
            // Compared before the add, so mControllers.size() is the index the controller is about
            // to get.
            if (page.getId().equals(selectedPageId)) {
                selected = mControllers.size();
            }
            mControllers.add(controller);
            TextView entry = (TextView) LayoutInflater.from(this).inflate(R.layout.navigation_entry, navigation, false);
            entry.setText(page.getTitle());
            // Each entry's lambda captures its own controller, so a tap selects that page.
            entry.setOnClickListener(v -> selectPage(controller));
            navigation.addView(entry);
        }
        // Runs after the navigation entries are added, so they are coloured too.
        LayoutApplier.getInstance().applyColors(findViewById(android.R.id.content));
        // After recreation the fragment manager restores the shown fragment itself, so a page is
        // selected only on a fresh start and only when at least one page exists.
        if (savedInstanceState == null && !mControllers.isEmpty()) {
            selectPage(mControllers.get(selected));
        }
    }

    /**
     * The first matching instanceof wins, so the order matters for data that implements more than
     * one interface. The null result makes onCreate skip the page.
     */
    private static BasePageController<?> createController(IPageData<?> page) {
        if (page instanceof IWebPageData) return new WebPageController(page);
        if (page instanceof ICustomPageData) return new CustomController(page);
        if (page instanceof IWebLinksPageData) return new WebLinksController(page);
        if (page instanceof IScratchPageData) return new ScratchController(page);
        if (page instanceof ILPPageData) return new LPController(page);
        if (page instanceof IStorePageData) return new StoreController(page);
        if (page instanceof IOrderingPageData) return new OrderingController(page);
        return null;
    }

    private void selectPage(BasePageController<?> controller) {
        // The title changes only when the controller reports that it selected the page.
        if (controller.selectPage(this, -1)) mTitle.setText(controller.getIPageData().getTitle());
    }

    @Override
    public void addAction(Action action) {
        // Every call sorts the list again and rebuilds the whole row. List.sort is stable, so
        // actions with equal priority keep the order they were added in. Example: priorities 1, 5,
        // 3 show as 5, 3, 1.
        mActions.add(action);
        mActions.sort(Comparator.comparingInt(Action::getPriority).reversed());
        mActionsRow.removeAllViews();
        for (Action each : mActions) {
            View view = LayoutInflater.from(this).inflate(R.layout.header_action, mActionsRow, false);
            // The view gets the action's id, so the row's views and getAction use the same ids.
            view.setId(each.getId());
            view.setContentDescription(each.getTitle());
            ((ImageView) view.findViewById(R.id.action_icon)).setImageResource(each.getIcon());
            ((TextView) view.findViewById(R.id.action_title)).setText(each.getTitle());
            LayoutApplier.getInstance().applyColors(view);
            TextView badge = view.findViewById(R.id.action_badge);
            // The badge keeps its layout defaults unless the action asks otherwise. A background
            // of 0 means no colour is set, and a text colour tag is resolved in the "default"
            // scheme.
            if (each.isBadgeCenter()) badge.setGravity(Gravity.CENTER);
            if (each.getBadgeBg() != 0) badge.setBackgroundColor(each.getBadgeBg());
            if (each.getBadgeTextColorTag() != null) {
                badge.setTextColor(LayoutApplier.getInstance().getColorForTag(each.getBadgeTextColorTag(), "default"));
            }
            // Hands the badge view to the action, so the action holds the view that shows its
            // badge.
            each.setBadgeView(badge);
            // A tap is forwarded to the action's own responder with the action as argument.
            view.setOnClickListener(v -> each.getResponder().onActionPressed(each));
            mActionsRow.addView(view);
        }
    }

    @Override
    public void emptyActions() {
        // Called by ConduitFragment on each resume, before it builds its actions.
        mActions.clear();
        mActionsRow.removeAllViews();
    }

    @Override
    public Action getAction(int id) {
        // Linear search; the first action with the id is returned, and null when none matches.
        for (Action action : mActions) {
            if (action.getId() == id) return action;
        }
        return null;
    }

    @Override
    public void setBackListener(BackListener listener) {
        // A null listener clears it; ConduitFragment sets a new one, null by default, on every
        // resume.
        mBackListener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // A listener that returns true consumes the press. Otherwise the press pops the fragment
        // back stack, and with an empty stack the activity finishes.
        if (mBackListener != null && mBackListener.handleBackPressed()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a message that arrives while the activity is in the
        // background shows when the user returns.
        showInAppMessage();
    }

    /** Shows a push's pending in-app message as a dialog. */
    public void showInAppMessage() {
        // A dialog is shown only when a message is returned.
        String message = NotificationHandler.getInstance().takeInAppMessage();
        if (message != null) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, with the same key and instance that onCreate
        // registered.
        Injector.getInstance().unregister(IPageEnvironment.class, this);
        super.onDestroy();
    }
}

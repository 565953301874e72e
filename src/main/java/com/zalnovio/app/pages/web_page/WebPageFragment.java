/*
 * Shows a single URL in a configured `WebView` and bridges its file-upload, geolocation, download,
 * back and refresh events to the Android host. `createFragment` stores the generated URL in the
 * arguments, and `onCreateView` reads it, sets up the WebView and loads it. When the page asks for
 * a file, the chrome client stores the page's callback and calls `chooseFile`, which checks camera
 * permission and then starts a picker whose result comes back through `onActivityResult`.
 * `onRequestPermissionsResult` either retries `chooseFile` or resolves the stored callback as
 * cancelled, so a page request is always answered. Back presses walk the WebView history first.
 */
package com.zalnovio.app.pages.web_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.FileChooserUtilsKt;
import com.zalnovio.app.utils.PermissionUtils;

import java.util.List;

import kotlin.Pair;

public class WebPageFragment extends ConduitFragment {
    private static final String CHOOSER_TITLE = "Select Source";
    /**
     * Ties the chooser launch in `chooseFile` to the branch in `onActivityResult` that reads a
     * picked or captured file.
     */
    private static final int CHOOSE_FILE_REQUEST_CODE = 4521;
    private static final String MIME_TYPE_ANY = "*/*";
    private static final String IMAGE_FILE_PREFIX = "photo_";
    private static final String ARG_URL = "url";

    private String mUrl;
    private WebView mWebView;
    private View mRefreshPane;
    /**
     * Callback for the single-URI chooser entry; the array variant below serves
     * `onShowFileChooser`, and each entry clears both before storing its own.
     */
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> arrayValueCallback;
    /**
     * Camera output location set by `getCameraIntents` and returned when the activity result
     * carries no data URI.
     */
    private Uri outputFileUri;

    public static WebPageFragment createFragment(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        // The URL is run through `UrlGenerator` once, here, and `onCreateView` reads the stored
        // result rather than the raw value.
        args.putString(ARG_URL, UrlGenerator.getInstance().generateUrl(url, null));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view is recreated on the same fragment instance, the previous WebView is
        // destroyed before the new layout replaces it.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mUrl = requireArguments().getString(ARG_URL);
        View view = inflater.inflate(R.layout.web_page_fragment, container, false);

        mWebView = view.findViewById(R.id.web_module_web_view);
        mRefreshPane = view.findViewById(R.id.loadingBarIndeterminate);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        String packageName = requireActivity().getApplicationContext().getPackageName();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The database path is built from the app's package name, so web storage stays under this
        // app's private data folder.
        settings.setDatabasePath("/data/data/" + packageName + "/databases/");
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Zoom buttons are shown only on devices without multi-touch, where pinch zoom is not
        // available.
        boolean isMultiTouchSupported = isMultiTouchSupported();
        //Don't show zoom buttons if multi-touch supported
        settings.setDisplayZoomControls(!isMultiTouchSupported);

        mWebView.setWebViewClient(new NativeWebViewClient());
        // Downloads are handed to whatever app handles `ACTION_VIEW` for the URL; if none exists,
        // the failure is only logged and the page stays as it is.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Utils.Log.e("WebPageFragment", "no app opens " + url, e);
            }
        });
        mWebView.setWebChromeClient(webChromeClient);

        // A blank URL leaves the WebView empty and the loading pane hidden.
        if (!Utils.Strings.isBlankString(mUrl)) {
            //Open pdf files through the Google Docs viewer
            if (mUrl.endsWith(".pdf"))
                mUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(mUrl);

            mWebView.loadUrl(mUrl);
            mWebView.setVisibility(View.VISIBLE);
            // The loading pane stays visible until `NativeWebViewClient.onPageFinished` hides it.
            mRefreshPane.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                callback.invoke(origin, false, false);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(origin + " wants to use your device location.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }

		// Single-URI entry point for file selection; `acceptType` and `capture` are ignored, and
		// any pending request is cancelled first.
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            releaseValueCallbacks();
            valueCallback = uploadMsg;
            chooseFile();
		}

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the app now owns `filePathCallback` and will invoke
            // it later, here from `onActivityResult`.
            releaseValueCallbacks();
            arrayValueCallback = filePathCallback;
            chooseFile();
            return true;
        }

        // Delivers null to any pending callback so the page's earlier request ends as cancelled
        // before a new one replaces it.
        private void releaseValueCallbacks() {
            if (valueCallback != null) {
                valueCallback.onReceiveValue(null);
                valueCallback = null;
            }
            if (arrayValueCallback != null) {
                arrayValueCallback.onReceiveValue(null);
                arrayValueCallback = null;
            }
        }
    };

    private class NativeWebViewClient extends WebViewClient {
        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
            // The pane is hidden only while the fragment is visible and its view exists, so a late
            // callback after the view is gone does nothing.
            if (!isHidden() && getView() != null) {
                mRefreshPane.setVisibility(View.GONE);
            }
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Utils.Navigation.handleActionUri(url, view, WebPageFragment.this))
                return true;
            else
                if (url.startsWith("intent://"))
                    return true;
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private void chooseFile() {
        // Without camera permission, the code requests it and returns;
        // `onRequestPermissionsResult` calls this method again once the user answers.
        if (!PermissionUtils.isCameraPermissionGranted(requireContext())) {
            PermissionUtils.requestCameraPermissionIfNeeded(this);
            return;
        }

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType(MIME_TYPE_ANY);

        Intent chooserIntent = Intent.createChooser(getContentIntent, CHOOSER_TITLE);
        // Camera capture intents are offered beside the any-type content picker as extra choices
        // in the same chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, getCameraIntents().toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, CHOOSE_FILE_REQUEST_CODE);
    }

    @NonNull
    private List<Intent> getCameraIntents() {
        // As a side effect, this sets `outputFileUri`, which the camera branch of
        // `onActivityResult` depends on.
        Pair<Uri, List<Intent>> fileUriAndIntents = FileChooserUtilsKt.createCameraIntents(requireContext(), IMAGE_FILE_PREFIX);
        outputFileUri = fileUriAndIntents.getFirst();
        return fileUriAndIntents.getSecond();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        // A camera capture is assumed when there is no data intent, no data URI, or the action is
        // `IMAGE_CAPTURE`; for example, a camera that returns `RESULT_OK` with null data yields
        // `outputFileUri`.
        if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_FILE_REQUEST_CODE) {
            // use the provided custom image URI
            boolean isCamera = data == null || data.getData() == null
                    || data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);

            if (isCamera) {
                result = outputFileUri;
            } else {
                result = data.getData();
            }
        }
        // `result` stays null for a cancel or any other request code, yet pending callbacks are
        // still resolved and cleared, so the page learns the pick ended.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(result);
            valueCallback = null;
        }
        if (arrayValueCallback != null) {
            // A single URI is wrapped in a one-element array for the multi-file callback, and null
            // is passed through unchanged.
            arrayValueCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            arrayValueCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If permission is granted, the chooser is retried; otherwise a cancelled result is
        // simulated so the waiting page callback receives null.
        if (PermissionUtils.onRequestCameraPermissionsResult(requestCode, permissions, this,
                R.string.camera_permission_rationale_for_picture)) {
            chooseFile();
        } else {
            onActivityResult(CHOOSE_FILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    protected IPageEnvironment.BackListener getBackListener() {
        // Back presses step through the WebView history; returning false when no history remains
        // lets the host handle the press.
        return new IPageEnvironment.BackListener() {

            @Override
            public boolean hasBackAction() {
                return mWebView.canGoBack();
            }

            @Override
            public boolean handleBackPressed() {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    protected void buildActions(IPageEnvironment environment) {
        super.buildActions(environment);
        // Adds a refresh action that reloads the page and shows the loading pane again until the
        // next `onPageFinished`.
        environment.addAction(new IPageEnvironment.Action.Builder()
                .setActionIcon(R.drawable.ic_action_refresh)
                .setActionTitle("HtmlTextPaginationRefreshButton",null).setActionPriority(1).setActionId(2).setActionResponder(action -> {
                    mWebView.reload();
                    mRefreshPane.setVisibility(View.VISIBLE);
                }).build());
    }

    private boolean isMultiTouchSupported() {
        return requireActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    @Deprecated
    @Override
    public Context getContext() {
        // Returns the host activity as the context, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void onDestroy() {
        // The client is detached before `destroy` so no page callbacks reach this fragment after
        // it is gone.
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is hidden, the shared page environment's actions are emptied, which
        // removes the refresh action added in `buildActions`.
        if (hidden) {
            final IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
            if(pageEnvironment != null)
                pageEnvironment.emptyActions();
        }
    }
}

package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    static ConduitFragAct start(String pageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.EXTRA_PAGE_ID, pageId);
        // setup runs create, start and resume. Idling afterwards lets the page's posted loading
        // complete.
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static WebView webView(ConduitFragAct activity) {
        // The search is limited to the content area, so a web view elsewhere in the layout is not
        // picked up.
        return activity.findViewById(R.id.app_content).findViewById(R.id.web_module_web_view);
    }

    @Test
    public void webPageLoadsItsLinkRefreshesAndGoesBackInsideThePage() {
        ConduitFragAct activity = start("web");
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals("https://www.zalnovio.com/", web.getLastLoadedUrl());

        // Clicking the view with id 2 is expected to reload the page exactly once.
        activity.findViewById(2).performClick();
        assertEquals(1, web.getReloadInvocations());

        // With history available, back must navigate inside the page and keep the activity open.
        // Without history it finishes the activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserAsksForTheCameraThenOffersCameraIntentsThroughTheFileProvider() {
        ConduitFragAct activity = start("web");
        WebView web = webView(activity);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Capture";
        // Registers a camera app for ACTION_IMAGE_CAPTURE, so the page finds a capture intent to
        // offer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A one-slot array lets the lambda store the URIs the page returns.
        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        page.onRequestPermissionsResult(PermissionUtils.CAMERA_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(activity).getNextStartedActivity();
        // The camera intent is expected as the first initial intent. Its output URI must come from
        // the app's FileProvider authority.
        Intent cameraIntent = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalnovio.app.provider", output.getAuthority());

        // A successful result with no data is expected to answer the file input with the camera's
        // output URI.
        page.onActivityResult(4521, Activity.RESULT_OK, null);
        assertEquals(output, chosen[0][0]);
    }

    @Test
    public void refusedCameraAnswersTheFileInputWithNothing() {
        ConduitFragAct activity = start("web");
        WebView web = webView(activity);
        // The slot starts non-null, so the null check proves the page actually called back, and
        // called back with null.
        Uri[][] chosen = {new Uri[0]};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        activity.getSupportFragmentManager().findFragmentById(R.id.app_content).onRequestPermissionsResult(
                PermissionUtils.CAMERA_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(chosen[0]);
    }

    @Test
    public void webPageLoadsItsLinkAgainWhenTheActivityIsRecreated() {
        // No page id is given, so the default page is expected to be this web page, loaded again
        // after recreate.
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.zalnovio.com/", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void externalLinkOpensTheBrowserApp() {
        ConduitFragAct activity = start("web");
        ViewGroup navigation = activity.findViewById(R.id.navigation_row);
        // The second navigation entry is expected to change the header title and hand its URL to
        // an ACTION_VIEW intent rather than load it in place.
        navigation.getChildAt(1).performClick();
        assertEquals("Website", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://blog.zalnovio.com/"), started.getData());
    }

    @Test
    public void internalBrowserHandsShouldCloseToItsImplementerAndCloses() {
        ConduitFragAct activity = start("web");
        List<String> received = new ArrayList<>();
        // Registered under key "k", which the close URL below names in key_name.
        ECommerceManager.getInstance().setImplementer("k", new ECommerceManager.ECommerceImplementer() {
            public boolean sendInternalMessage(String url) { return received.add(url); }
            public boolean isActive() { return true; }
        });
        // Opening the internal browser pushes one back stack entry, which the close URL later
        // pops.
        Utils.Navigation.openInternalBrowser(activity, "https://pay.zalnovio.com/", true, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        WebView browser = webView(activity);
        assertEquals("https://pay.zalnovio.com/", shadowOf(browser).getLastLoadedUrl());

        WebViewClient client = shadowOf(browser).getWebViewClient();
        // An ordinary URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(browser, "https://pay.zalnovio.com/2"));
        String close = "cimp://shouldclose?key_name=k&result=success";
        assertTrue(client.shouldOverrideUrlLoading(browser, close));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(close), received);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void messageForAnInactiveImplementerWaitsForItsRefresh() {
        // A one-element array lets the implementer's isActive read a flag the test changes later.
        boolean[] active = {false};
        List<String> received = new ArrayList<>();
        ECommerceManager.getInstance().setImplementer("later", new ECommerceManager.ECommerceImplementer() {
            public boolean sendInternalMessage(String url) { return received.add(url); }
            public boolean isActive() { return active[0]; }
        });
        // While the implementer reports inactive, the message is held rather than delivered.
        ECommerceManager.getInstance().handleMessage("cimp://shouldclose?key_name=later&result=fail");
        assertTrue(received.isEmpty());
        active[0] = true;
        // refresh retries held messages once the implementer is active, delivering exactly this
        // one.
        ECommerceManager.getInstance().refresh();
        assertEquals(1, received.size());
    }
}

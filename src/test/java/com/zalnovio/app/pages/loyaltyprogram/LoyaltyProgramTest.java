/*
 * Tests the loyalty program's receipt credits against the stub backend on port 8080. Credits are
 * either posted directly with an access token or saved as scanned receipts through the
 * LPReceiptUtil singleton, which the list page uploads. Rows are then checked for amount, points
 * and status icon. setUp stores a fresh token and clears the singleton, so receipts and upload
 * state from one test never reach the next. waitFor steps the main looper one task at a time, so
 * conditions can be checked in the middle of an upload.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.pages.generic.PullToRefreshListView;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPMyRewardsListFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptScanActivity;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptScanFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyProgramTest {

    private static final String CREDITS = "http://localhost:8080/loyalty/credits?accessToken=";
    /**
     * A token unique to each instance keeps the credits of different tests apart on the shared
     * backend.
     */
    private final String mToken = "member" + System.nanoTime();
    private HttpServer mServer;
    private ListView mList;
    private org.robolectric.android.controller.ActivityController<ConduitFragAct> mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = Backend.start(8080);
        PreferencesWrapper.setStringValue(LPController.ACCESS_TOKEN_KEY, mToken);
        PreferencesWrapper.commit();
        // Clears the singleton's static instance, so getInstance builds a fresh one with no saved
        // receipt or upload step.
        java.lang.reflect.Field instance = LPReceiptUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void listShowsCreditsFromStandIn() throws Exception {
        postReceipt(12.5);
        postReceipt(3);
        openList(2);
        // The later credit comes first. Child 0 of the list is not a credit row, which is why
        // openList waits for rows + 1 children.
        assertRow(1, "$3", "3", R.drawable.pending);
        // A 12.5 amount shows as "$12.50" with 12 points, while a whole amount shows as "$3".
        assertRow(2, "$12.50", "12", R.drawable.pending);
    }

    @Test
    public void savedReceiptUploadsAndTurnsPending() throws Exception {
        saveReceipt(7);
        openList(1);
        // Binds the row again so the test covers rebinding while the upload is still running.
        mList.getAdapter().getView(1, mList.getChildAt(1), mList); // the row bound again while its images upload
        waitFor(() -> credits().contains("\"points\":7"));
        waitFor(() -> ((TextView) mList.getChildAt(1).findViewById(R.id.points_value)).getText().toString().equals("7"));
        assertRow(1, "$7", "7", R.drawable.pending);
        org.json.JSONArray credits = new JSONObject(credits()).getJSONArray("data");
        assertEquals(1, credits.length());
        String imageUrl = credits.getJSONObject(0).getString("imageUrl");
        // saveReceipt writes shots 3 and 5 pixels high, and the uploaded image is 8 high, so the
        // shots are joined vertically into one image.
        assertEquals(8, ImageIO.read(new URL(imageUrl)).getHeight());
    }

    @Test
    public void failedUploadTurnsFailed() throws Exception {
        // A receipt with a zero amount is expected to end in a failed upload and post no credit.
        saveReceipt(0);
        ConduitFragAct activity = openList(1);
        waitFor(() -> iconOf(1) == R.drawable.error);
        // Two more seconds of idling show that the failed icon stays and nothing is retried by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(R.drawable.error, iconOf(1));
        assertEquals("{\"data\":[]}", credits());
        // a receipt scanned again returns to the list, which uploads it in the failed row
        saveReceipt(5);
        // Simulates the scan activity returning with request code 1, which makes the list upload
        // the newly saved receipt.
        activity.getSupportFragmentManager().findFragmentById(R.id.app_content).onActivityResult(1, Activity.RESULT_OK, null);
        waitFor(() -> iconOf(1) == R.drawable.pending);
        assertTrue(credits().contains("\"points\":5"));
    }

    @Test
    public void uploadingRowRecycledForAnotherCreditShowsIt() throws Exception {
        postReceipt(3);
        saveReceipt(7);
        openList(2);
        // Binding position 2 into the view of child 1 mimics a scroll reusing the uploading row
        // for another credit.
        View row = mList.getAdapter().getView(2, mList.getChildAt(1), mList); // as a scroll reuses the row's view
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progress_bar_layout).getVisibility());
        // The singleton outlives the test, so its upload must end here or it would change the next
        // test.
        waitFor(() -> LPReceiptUtil.getInstance(RuntimeEnvironment.getApplication(), "loyalty").getUploadStep() == null); // its upload ends in this test, not in the next
    }

    @Test
    public void uploadEndingAfterLeavingThePageDoesNotCrash() throws Exception {
        ConduitFragAct activity = openList(0);
        saveReceipt(6); // saved once the page is open, the refresh's upload runs one task at a time, not within the page's start
        ((LPMyRewardsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_content)).refreshData(true);
        // Leaves the page only once the upload has reached its receipt URL step.
        waitFor(() -> LPReceiptUtil.getInstance(activity, "loyalty").getUploadStep() == LPReceiptUtil.UploadStep.RECEIPT_URL_START);
        View row = mList.getChildAt(1);
        ((android.view.ViewGroup) activity.findViewById(R.id.navigation_row)).getChildAt(3).performClick(); // Links
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> ((TextView) row.findViewById(R.id.points_value)).getText().toString().equals("6")); // the reply, on the row of the page left
        // The row of the page that was left still gets the reply and switches to the pending icon.
        assertEquals(R.drawable.pending, shadowOf(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clickingRowOpensDetailsWithReceiptImage() throws Exception {
        postReceipt(4);
        ConduitFragAct activity = openList(1);
        mList.performItemClick(mList.getChildAt(1), 1, 0);
        // The image view's tag is set when the image request starts, so a non-null tag means the
        // request exists.
        waitFor(() -> activity.findViewById(R.id.receipt_image) != null && activity.findViewById(R.id.receipt_image).getTag() != null);
        assertEquals("$4", ((TextView) activity.findViewById(R.id.amount)).getText().toString());
        Object glideRequest = activity.findViewById(R.id.receipt_image).getTag();
        // The request's private model field holds the URL it loads, read by reflection.
        java.lang.reflect.Field model = glideRequest.getClass().getDeclaredField("model");
        model.setAccessible(true);
        assertEquals("http://image/4", model.get(glideRequest));
        mActivity.recreate(); // a rotation shows the same credit
        assertEquals("$4", ((TextView) mActivity.get().findViewById(R.id.amount)).getText().toString());
        mActivity.get().onBackPressed(); // and back the list
        shadowOf(Looper.getMainLooper()).idle();
        mList = ((PullToRefreshListView) mActivity.get().findViewById(R.id.adapter_view)).getListView();
        waitFor(() -> mList.getChildCount() == 2);
        // After back the list is rebuilt, so mList is looked up again before the row is checked.
        assertRow(1, "$4", "4", R.drawable.pending);
    }

    @Test
    public void scanSavesShotsAndDoneReturnsReceipt() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera, so the scan activity finds one to open.
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(LPReceiptScanActivity.ACTION_SCAN_RECEIPT).putExtra(LPReceiptScanActivity.EXTRA_PAGE_ID, "loyalty");
        LPReceiptScanActivity activity = Robolectric.buildActivity(LPReceiptScanActivity.class, intent).setup().get();
        LPReceiptScanFragment fragment = (LPReceiptScanFragment) activity.getSupportFragmentManager().getFragments().get(0);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A small JPEG fed twice through onPictureTaken counts as two captured shots.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        fragment.onPictureTaken(jpeg.toByteArray(), null);
        fragment.onPictureTaken(jpeg.toByteArray(), null);
        LPReceiptUtil util = activity.getReceiptUtil();
        assertEquals(2, util.getNumberOfCaptures());
        assertTrue(new File(util.getImages().get(1)).length() > 0);
        activity.findViewById(R.id.done_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("9.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The confirmed receipt keeps both shots and the typed amount, ready for upload.
        assertEquals(9.5, util.getReadyForUploadReceipt().getAmount(), 0);
        assertEquals(2, util.getReadyForUploadReceipt().getFileNames().size());
    }

    private void postReceipt(double amount) {
        AjaxCallback.http("http://localhost:8080/loyalty/receipts?accessToken=" + mToken,
                new JSONObject(java.util.Map.of("imageUrl", "http://image/" + (int) amount, "amount", amount)), 5000);
    }

    private void saveReceipt(double amount) throws Exception {
        LPReceiptUtil util = LPReceiptUtil.getInstance(RuntimeEnvironment.getApplication(), "loyalty");
        for (int height : new int[]{3, 5}) {
            // Each shot is 4 pixels wide, and createFile gives the util's next capture file.
            ImageIO.write(new BufferedImage(4, height, BufferedImage.TYPE_INT_RGB), "png", util.createFile());
        }
        util.setAmount(amount);
        util.saveReceiptInformation();
    }

    private String credits() {
        // String.valueOf makes a failed request read as "null".
        return String.valueOf(AjaxCallback.http(CREDITS + mToken, null, 5000));
    }

    private ConduitFragAct openList(int rows) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class).putExtra(ConduitFragAct.EXTRA_PAGE_ID, "loyalty");
        mActivity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
        ConduitFragAct activity = mActivity.get();
        mList = ((PullToRefreshListView) activity.findViewById(R.id.adapter_view)).getListView();
        // The extra child counted on top of the credit rows is the list's non-credit first row.
        waitFor(() -> mList.getChildCount() == rows + 1);
        return activity;
    }

    private int iconOf(int row) {
        android.graphics.drawable.Drawable icon = ((ImageView) mList.getChildAt(row).findViewById(R.id.status_icon)).getDrawable();
        // Returns 0 when no icon is set yet, so it never matches a real resource id.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    private void assertRow(int row, String amount, String points, int icon) {
        View view = mList.getChildAt(row);
        assertEquals(amount, ((TextView) view.findViewById(R.id.amount)).getText().toString());
        assertEquals(points, ((TextView) view.findViewById(R.id.points_value)).getText().toString());
        assertEquals(icon, iconOf(row));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Only idle rounds count: up to 200 sleeps of 25 ms, about 5 seconds of idleness, while
        // busy rounds run queued tasks for free.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ) { // one task at a time: it stops at the task that met it
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(25);
                i++;
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Fails the test when the condition was never met within the rounds allowed.
        assertTrue(condition.getAsBoolean());
    }
}

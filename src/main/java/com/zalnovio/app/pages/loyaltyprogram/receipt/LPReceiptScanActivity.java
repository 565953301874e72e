/*
 * Hosts LPReceiptScanFragment and, when the done button is pressed, asks for the receipt's total
 * in a dialog. OK stores the total and the receipt through the LPReceiptUtil of the page named by
 * EXTRA_PAGE_ID, then finishes with RESULT_OK; Cancel leaves the screen open. handleError shows a
 * message and optionally finishes, and the size fields hold heights handed in from outside.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;

/**
 * The receipt scan screen of a loyalty page (extra EXTRA_PAGE_ID), started with ACTION_SCAN_RECEIPT.
 * Done asks the receipt's total, keeps the receipt for upload and finishes with RESULT_OK.
 */
public class LPReceiptScanActivity extends FragmentActivity {

    public static final String ACTION_SCAN_RECEIPT = "com.zalnovio.app.action.SCAN_RECEIPT";
    public static final String EXTRA_PAGE_ID = "page_id";
    private static final String LMS_RECEIPT_TOTAL = "{$LoyaltyProgramReceiptTotal}";

    private int mSizeHeader;
    private int mSizeBottomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation, the fragment manager restores the fragment itself, so it is only
        // added on a fresh start. Adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LPReceiptScanFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The done button is looked up in the activity's view tree on each start, so it has to
        // exist by onStart.
        findViewById(com.zalnovio.app.R.id.done_button).setOnClickListener(v -> askTotal());
    }

    private void askTotal() {
        final EditText total = new EditText(this);
        total.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this)
                .setTitle(Utils.Strings.getTranslatedText(LMS_RECEIPT_TOTAL, null))
                .setView(total)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    LPReceiptUtil receiptUtil = getReceiptUtil();
                    // Prefixing 0 lets blank input parse: empty gives 0.0, .5 gives 0.5, and 12.5
                    // becomes 012.5, which gives 12.5.
                    receiptUtil.setAmount(Double.parseDouble("0" + total.getText()));
                    // The amount is set before saving, so the stored receipt carries it.
                    receiptUtil.saveReceiptInformation();
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    public LPReceiptUtil getReceiptUtil() {
        return LPReceiptUtil.getInstance(this, getIntent().getStringExtra(EXTRA_PAGE_ID));
    }

    public void handleError(String message, boolean finish) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (finish) {
            finish();
        }
    }

    public void setSizeHeader(int height) {
        mSizeHeader = height;
    }

    public void setSizeBottomView(int height) {
        mSizeBottomView = height;
    }

    public int getSizeBottomView() {
        return mSizeBottomView;
    }
}

/*
 * Holds a scanned receipt's files, folder, capture time, id, status and total as plain fields. It
 * is Serializable so it can be stored and read back whole, and loadFeed puts it into the pending
 * credit item as receiptDetails.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.io.Serializable;
import java.util.ArrayList;

/** A scanned receipt kept for upload: its images, when it was captured and its total. */
public class LPReceiptDetails implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized receipts readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<String> mFileNames;
    private int mNumParts;
    private long mCapturedAt;
    private int mId;
    private String mFolderPath;
    private ILPPageData.CreditStatus mStatus;
    /**
     * The total that loadFeed copies into the pending credit item.
     */
    private double mAmount;

    public ArrayList<String> getFileNames() {
        return mFileNames;
    }

    public void setFileNames(ArrayList<String> fileNames) {
        mFileNames = fileNames;
    }

    public void setNumParts(int numParts) {
        mNumParts = numParts;
    }

    public void setCapturedAt(long capturedAt) {
        mCapturedAt = capturedAt;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public void setStatus(ILPPageData.CreditStatus status) {
        mStatus = status;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }
}

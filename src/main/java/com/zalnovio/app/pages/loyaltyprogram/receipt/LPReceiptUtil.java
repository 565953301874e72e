package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;

import com.zalnovio.app.Constants;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class to store and return the saved files
 */
public class LPReceiptUtil {

    public static final String NUMBER_OF_CAPTURES = "number_of_receipt_captures";
    public static final String CAPTURED_TIME = "receipt_captured_time";

    private final ArrayList<String> mFileNames = new ArrayList<>();
    private int mNumberOfCaptures;
    private long mCapturedTimeInMillis;
    private String mPageId;
    private Context mContext;
    private static LPReceiptUtil sInstance;
    private UploadStep mUploadStep;
    private String mUploadImageUrl;
    private double mAmount;
    private int mReceiptId;

    /**
     * Restores the capture count and first capture time from preferences. File names are not
     * restored, so getNumberOfCaptures can read 0 while createFile keeps numbering from the stored
     * count.
     */
    public LPReceiptUtil(Context context, String pageId) {
        mContext = context.getApplicationContext();
        mPageId = pageId;
        mNumberOfCaptures = PreferencesWrapper.getIntValue(NUMBER_OF_CAPTURES, 0);
        mCapturedTimeInMillis = PreferencesWrapper.getLongValue(CAPTURED_TIME, System.currentTimeMillis());
    }

    public void setUploadImageUrl(String uploadImageUrl) {
        mUploadImageUrl = uploadImageUrl;
    }

    public String getUploadImageUrl() {
        return mUploadImageUrl;
    }

    public enum UploadStep {
        MULTIPART_START, RECEIPT_URL_START
    }

    /**
     * One shared instance. Asking for a different non-null page id replaces it and drops its
     * in-memory state; a null page id returns the current one.
     */
    public static synchronized LPReceiptUtil getInstance(Context context, String pageId) {
        if (sInstance == null || (pageId != null && !pageId.equals(sInstance.mPageId))) {
            sInstance = new LPReceiptUtil(context, pageId);
        }
        return sInstance;
    }

    /**
     * Deletes all the saved images and restarts.
     */
    public void restartReceiptList() {

        // The list is copied and cleared first, so it ends empty even if a delete throws. The
        // finally block resets preferences, the details file and all fields regardless.
        try {
            ArrayList<String> fileNames = new ArrayList<>(mFileNames);
            mFileNames.clear();
            for (String fileName : fileNames) {
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        } finally {
            // clear information
            PreferencesWrapper.removeValue(NUMBER_OF_CAPTURES);
            PreferencesWrapper.removeValue(CAPTURED_TIME);
            PreferencesWrapper.commit();
            // delete all ready for upload receipts.
            clearAllReadyForUploadReceipts();
            mNumberOfCaptures = 0;
            // With the count back at 0, the next createFile call takes a fresh captured time.
            mCapturedTimeInMillis = 0;
            mUploadStep = null;
            mAmount = 0;
            mReceiptId = 0;
        }
    }

    /**
     * Saves the receipt details to a file.
     */
    public void saveReceiptInformation() {
        LPReceiptDetails info = new LPReceiptDetails();
        info.setFileNames(mFileNames);
        info.setNumParts(mNumberOfCaptures);
        info.setCapturedAt(mCapturedTimeInMillis);
        // Any id of 0 or more, including the default 0, is kept. Only negative ids use the
        // captured time, and the int cast keeps its low 32 bits, so that id can be negative.
        if (mReceiptId > Constants.UNSET_VALUE) {
            info.setId(mReceiptId);
        } else {
            // Set the temporary id to be the captured time of the first receipt image.
            info.setId((int) mCapturedTimeInMillis);
        }
        // For example <cacheDir>/<captured millis>, the same time that prefixes this session's
        // image names.
        String folderPath = getTempDirectoryPath() + "/" + mCapturedTimeInMillis;
        info.setFolderPath(folderPath);
        info.setStatus(ILPPageData.CreditStatus.READY_FOR_UPLOAD);
        info.setAmount(mAmount);

        Utils.FileManager.saveObjectToFile(getReceiptDetailsFileName(), info, mContext);
    }

    /**
     * Get the saved receipt info and return it.
     *
     * @return the saved receipt info.
     */
    public LPReceiptDetails getReadyForUploadReceipt() {
        // Unlike getReadyForUploadReceipts, this casts without checking the stored type.
        return (LPReceiptDetails) Utils.FileManager.getObjectFromFile(getReceiptDetailsFileName(), mContext);
    }

    /**
     * Get a hash map containing all receipt details that are not uploaded yet to the server
     * (the page's saved receipt, under the page id).
     */
    public HashMap<String, LPReceiptDetails> getReadyForUploadReceipts() {
        // Holds at most one entry, keyed by page id; it is empty when nothing of the right type is
        // saved.
        Object saved = Utils.FileManager.getObjectFromFile(getReceiptDetailsFileName(), mContext);
        HashMap<String, LPReceiptDetails> map = new HashMap<>();
        if (saved instanceof LPReceiptDetails) {
            map.put(mPageId, (LPReceiptDetails) saved);
        }
        return map;
    }

    /**
     * Clear any saved receipt info for all receipts.
     */
    private void clearAllReadyForUploadReceipts() {
        Utils.FileManager.deleteObjectFile(getReceiptDetailsFileName(), mContext);
    }

    /**
     * Set the receipt amount
     *
     * @param amount the amount of the receipt
     */
    public void setAmount(double amount) {
        mAmount = amount;
    }

    /**
     * Unique file name for this page to be used when saving the upload info
     */
    private String getReceiptDetailsFileName() {
        // For example page id "42" gives "loyaltyProgramRegistrationDetails_42", so each page has
        // its own file.
        return ("loyaltyProgramRegistrationDetails" + "_" + mPageId);
    }

    /**
     * Creates the file to save the next captured image in.
     *
     * @return the image file.
     */
    public File createFile() {
        // Locked on the list so concurrent captures get distinct indexes and names.
        synchronized (mFileNames) {
            if (mNumberOfCaptures == 0) {
                // first captured image, so set captured time to be set for next set of images.
                mCapturedTimeInMillis = System.currentTimeMillis();
            }

            String path = getTempDirectoryPath();
            // The index is 0-based, e.g. the third capture at time T is named "T_receipt_2.jpg".
            String name = mCapturedTimeInMillis + "_receipt_" + mNumberOfCaptures + ".jpg";
            File imageFile = new File(path + "/" + name);
            mFileNames.add(imageFile.getAbsolutePath());
            mNumberOfCaptures++;
            return imageFile;
        }
    }

    /**
     * Creates the app cache directory if it is missing; all image files are placed there.
     */
    protected String getTempDirectoryPath() {
        File cacheDirectory = mContext.getCacheDir();
        if (cacheDirectory.exists() == false) {
            cacheDirectory.mkdirs();
        }

        return cacheDirectory.getAbsolutePath();
    }

    /**
     * Get the list of file names.
     */
    public List<String> getImages() {
        // Returns the live list, so callers see later captures and the clear done by
        // restartReceiptList.
        return mFileNames;
    }

    /**
     * Get the number of captured images
     *
     * @return the number of captured images
     */
    public int getNumberOfCaptures() {
        return mFileNames.size();
    }

    /**
     * Set the saved receipt id that could be used to determine if this is a registered receipt in the system.
     *
     * @param id the saved receipt id
     */
    public void setReceiptId(int id) {
        mReceiptId = id;
    }

    /**
     * Get the saved receipt id.
     *
     * @return The saved receipt id.
     */
    public int getReceiptId() {
        return mReceiptId;
    }

    /**
     * Set the next upload step value. This used to continue the upload of unfinished receipt upload task.
     *
     * @param uploadType the type of the next upload type.
     */
    public void setUploadStep(UploadStep uploadType) {
        mUploadStep = uploadType;
    }

    /**
     * Get the next upload step value. This used to continue the upload of unfinished receipt upload task.
     */
    public UploadStep getUploadStep() {
        return mUploadStep;
    }
}

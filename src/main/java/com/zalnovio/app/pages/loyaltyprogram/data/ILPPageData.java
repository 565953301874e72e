package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;

import org.json.JSONObject;

import java.util.List;

/** A loyalty program page: the program's profile, its translation overrides, and the member's credits. */
public interface ILPPageData extends IPageData<Object> {

    IProgramProfile getProgramProfile();

    JSONObject getFeedOverrideTranslation();

    interface IProgramProfile {
        String getCurrencySign();
    }

    enum CreditStatus {
        READY_FOR_UPLOAD("ReadyForUpload"), APPROVED("Approved"), PENDING("Pending"), DENIED("Denied"), FAILED("Failed");

        private final String mName;

        CreditStatus(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /** The status with that constant or display name, null for none. */
        public static CreditStatus fromName(String name) {
            for (CreditStatus status : values()) {
                if (status.name().equals(name) || status.mName.equals(name)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** One credit of the member: a receipt or another activity, its points and status. */
    interface ILoyaltyProgramCreditItemData {
        int getId();

        void setId(int id);

        int getActivityType();

        boolean isReceipt();

        long getTimeInUTCSeconds();

        void setTimeInUTCSeconds(long seconds);

        String getActivityName();

        CreditStatus getStatus();

        void setStatus(CreditStatus status);

        int getPoints();

        void setPoints(int points);

        double getAmount();

        void setAmount(double amount);

        LPReceiptDetails getReceiptDetails();

        void setReceiptDetails(LPReceiptDetails details);

        /** Takes the credit the backend made for the uploaded receipt ({"data":{credit}}). */
        default void convertReceiptUploadResponse(JSONObject response) {
            JSONObject credit = response.optJSONObject("data");
            if (credit != null) {
                setId(credit.optInt("id"));
                setPoints(credit.optInt("points"));
                setAmount(credit.optDouble("amount"));
                setTimeInUTCSeconds(credit.optLong("timeInUTCSeconds"));
                setStatus(CreditStatus.fromName(credit.optString("status")));
            }
        }
    }

    /** The member's credits, and the one picked. */
    interface ILoyaltyProgramFeedData {
        List<ILoyaltyProgramCreditItemData> getItems();

        int getCurrentItemIndex();

        void setCurrentItemIndex(int index);

        default int getFeedItemsCount() {
            return getItems().size();
        }

        default ILoyaltyProgramCreditItemData getFeedItem(int index) {
            return getItems().get(index);
        }

        default ILoyaltyProgramCreditItemData getCurrentFeedItem() {
            return getFeedItem(getCurrentItemIndex());
        }
    }
}

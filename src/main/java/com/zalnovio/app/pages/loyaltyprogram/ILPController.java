package com.zalnovio.app.pages.loyaltyprogram;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.generic.AdapterController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;

import org.json.JSONObject;

/** The loyalty program page: the member's credits, their receipts and the screens that show them. */
public interface ILPController extends AdapterController.AdapterDataSource<ILoyaltyProgramFeedData, ILoyaltyProgramCreditItemData> {

    enum FragmentType {
        MY_REWARDS_DETAILS
    }

    interface IRegistrationDetails {
        String getAccessToken();
    }

    ILPPageData getIPageData();

    ILoyaltyProgramFeedData getActiveFeed();

    /** Fetches the receipt ({"data":{"imageUrl":...}}) and answers on the main thread. */
    void getReceipt(int receiptId, CallBack<JSONObject> callback);

    void openNextFragment(FragmentActivity activity, FragmentType type, boolean animate, boolean addToBackStack);

    IRegistrationDetails getRegistrationDetails();
}

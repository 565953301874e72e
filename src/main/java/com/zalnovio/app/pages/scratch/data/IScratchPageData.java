package com.zalnovio.app.pages.scratch.data;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.WinPrizeObject;

import org.json.JSONObject;

import java.util.ArrayList;

/** A scratch-card page: its own translations and the current feed with its card. */
public interface IScratchPageData extends IPageData<IScratchPageData.IScratchFeedData> {

    JSONObject getCustomTranslation();

    IScratchFeedData getCurrentContent();

    /** A feed of cards; the prizes won on it are kept in a file of its own. */
    interface IScratchFeedData {
        String PRIZES_FILE = "scratch_prizes_";

        String getId();

        IScratchFeedItem getCurrentFeedItem();

        @SuppressWarnings("unchecked")
        default ArrayList<WinPrizeObject> getPrizeList(Context context) {
            Object prizes = Utils.FileManager.getObjectFromFile(PRIZES_FILE + getId(), context);
            return prizes == null ? new ArrayList<WinPrizeObject>() : (ArrayList<WinPrizeObject>) prizes;
        }

        default void setPrizeList(ArrayList<WinPrizeObject> prizes, Context context) {
            Utils.FileManager.saveObjectToFile(PRIZES_FILE + getId(), prizes, context);
        }

        default boolean hasPrizes(Context context) {
            return getPrizeCount(context) > 0;
        }

        default int getPrizeCount(Context context) {
            return getPrizeList(context).size();
        }
    }

    interface IScratchFeedItem {
        String getId();

        /** The URL of the card's terms of use. */
        String getCardTerms();
    }
}

package com.zalnovio.app.pages.store;

import java.io.Serializable;

/** An entry of the wishlist file: a product the user saved (the catalog that saves them is not part of this app). */
public interface IWishlistItem {

    String getId();

    class Entry implements IWishlistItem, Serializable {
        private final String mId;

        public Entry(String id) {
            mId = id;
        }

        @Override
        public String getId() {
            return mId;
        }
    }
}

/*
 * Queues result URLs by the key_name in their query and delivers each one to the implementer
 * registered under that key once that implementer reports itself active. A message whose
 * implementer is missing or inactive stays queued for a later refresh.
 */
package com.zalnovio.app.e_commerce;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Hands the result URLs of checkout pages (cimp://shouldclose?key_name=K&result=R) to implementer K. */
public class ECommerceManager {

    public interface ECommerceImplementer {
        boolean sendInternalMessage(String url);

        boolean isActive();
    }

    private static final ECommerceManager sInstance = new ECommerceManager();
    private final Map<String, ECommerceImplementer> mImplementers = new HashMap<>();
    private final Map<String, String> mPendingMessages = new HashMap<>();

    public static ECommerceManager getInstance() {
        return sInstance;
    }

    public void setImplementer(String key, ECommerceImplementer implementer) {
        mImplementers.put(key, implementer);
    }

    /** Delivers the URL now if its implementer is active, else on the next refresh. */
    public void handleMessage(String url) {
        String key = Uri.parse(url).getQueryParameter("key_name");
        mPendingMessages.put(key, url);
        refresh();
    }

    public void refresh() {
        for (Iterator<Map.Entry<String, String>> it = mPendingMessages.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> message = it.next();
            ECommerceImplementer implementer = mImplementers.get(message.getKey());
            if (implementer != null && implementer.isActive()) {
                // Removed before sending, so each message is delivered at most once.
                it.remove();
                implementer.sendInternalMessage(message.getValue());
            }
        }
    }
}

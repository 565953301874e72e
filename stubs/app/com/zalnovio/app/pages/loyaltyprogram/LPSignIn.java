/*
 * Stand-in for the loyalty program's sign-in (member registration) service, which is not part of this code:
 * it registers the member once, with a made-up access token that it keeps in the preferences under the key
 * the loyalty page reads. The backend stand-in keeps the member's credits under that token.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import com.zalnovio.app.core.PreferencesWrapper;

import java.util.UUID;

public class LPSignIn {

    /** Registers the member: makes an access token, keeps it under key and returns it. */
    public static String register(String key) {
        String token = UUID.randomUUID().toString();
        PreferencesWrapper.setStringValue(key, token);
        PreferencesWrapper.commit();
        return token;
    }
}

/*
 * Holds the app's configuration, read from app.json by init into a single shared instance. It
 * serves application data, translations, service URLs, colours and pages. init must run before any
 * other call, since every accessor reads the parsed object, and it also copies the service URLs
 * into PreferencesWrapper. Pages are kept in file order, and unknown types are dropped.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.custom.data.ICustomPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.JsonData;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.store.data.IStorePageData;
import com.zalnovio.app.pages.web_links.data.IWebLinksPageData;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's data, loaded once from assets/app.json: app, translations, colours, services and pages. */
public class AppEngine implements IAppData, ILocalization, IServiceMap, INavigationProvider {

    private static final String APP_FILE = "app.json";
    /**
     * Matches {$name}, capturing name as group 1.
     */
    private static final Pattern LMS_KEY = Pattern.compile("\\{\\$([^}]+)\\}");
    /** Page type of app.json -> the data interface its controller reads. */
    private static final Map<String, Class<? extends IPageData<?>>> PAGE_TYPES = new HashMap<>();

    static {
        // Page types missing from this map are skipped by init, and ConduitFragAct maps each
        // interface back to its controller.
        PAGE_TYPES.put("web", IWebPageData.class);
        PAGE_TYPES.put("custom", ICustomPageData.class);
        PAGE_TYPES.put("web_links", IWebLinksPageData.class);
        PAGE_TYPES.put("scratch", IScratchPageData.class);
        PAGE_TYPES.put("loyalty", ILPPageData.class);
        PAGE_TYPES.put("store", IStorePageData.class);
        PAGE_TYPES.put("ordering", IOrderingPageData.class);
    }

    /**
     * Created eagerly when the class loads; init fills it.
     */
    private static final AppEngine sInstance = new AppEngine();
    private Context mContext;
    private JSONObject mApp;
    private final List<IPageData<?>> mPages = new ArrayList<>();

    public static AppEngine getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        try (InputStream in = mContext.getAssets().open(APP_FILE)) {
            // The whole file is decoded as UTF-8. A missing or malformed file throws
            // IllegalStateException, so the app cannot run without it.
            mApp = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + APP_FILE, e);
        }
        // Cleared so that calling init again does not duplicate pages.
        mPages.clear();
        JSONArray pages = mApp.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            // A missing "type" reads as "", which has no entry, so that page is skipped.
            Class<? extends IPageData<?>> type = PAGE_TYPES.get(page.optString("type"));
            if (type != null) {
                // Builds the page data for the mapped interface from the page's JSON object.
                mPages.add(JsonData.create(type, page));
            }
        }
        JSONObject services = mApp.optJSONObject("services");
        // Each service name is stored with its URL string, and one commit follows the loop.
        for (Iterator<String> names = services.keys(); names.hasNext(); ) {
            String name = names.next();
            PreferencesWrapper.setStringValue(name, services.optString(name));
        }
        PreferencesWrapper.commit();
    }

    public String getAppId() {
        // Read from string resources, not from app.json.
        return mContext.getString(R.string.app_id);
    }

    public List<IPageData<?>> getPages() {
        return mPages;
    }

    public IPageData<?> getPageData(String id) {
        for (IPageData<?> page : mPages) {
            // The first page with a matching id wins; null when none matches.
            if (page.getId().equals(id)) {
                return page;
            }
        }
        return null;
    }

    /** The colour value of tag in the scheme, null when it has none. */
    public String getColor(String tag, String scheme) {
        JSONObject colors = mApp.optJSONObject("colors").optJSONObject(scheme);
        // Null when the scheme or the tag is absent.
        return colors == null ? null : colors.optString(tag, null);
    }

    @Override
    public boolean isRtl() {
        // False when "rtl" is missing; label and link read as "" when missing.
        return mApp.optBoolean("rtl");
    }

    @Override
    public String getApplicationLabel() {
        return mApp.optString("label");
    }

    @Override
    public String getApplicationLink() {
        return mApp.optString("link");
    }

    @Override
    public boolean hasHomePage() {
        return false;
    }

    @Override
    public IServiceMapEntry getServiceEntry(String key) {
        String url = mApp.optJSONObject("services").optString(key, null);
        // The lambda acts as the one-method entry; null when the key is absent.
        return url == null ? null : () -> url;
    }

    @Override
    public String getTranslatedString(String lmsKey, JSONObject translation, Map<String, String> vars) {
        if (lmsKey == null) {
            return null;
        }
        // Two modes. Text with {$name} has each placeholder translated in place; otherwise the
        // whole key is translated. Example: "Total: {$price}" with price→"Price" gives "Total:
        // Price". quoteReplacement keeps any $ or \ in a translation literal.
        String text = lmsKey.contains("{$")
                ? LMS_KEY.matcher(lmsKey).replaceAll(match -> Matcher.quoteReplacement(translate(match.group(1), translation)))
                : translate(lmsKey, translation);
        if (vars != null) {
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                // Then each {key} is replaced with its value. Example: count→3 turns "{count}
                // items" into "3 items".
                text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        return text;
    }

    private String translate(String name, JSONObject translation) {
        // Per-call translations override the global "translations" object.
        if (translation != null && translation.has(name)) {
            return translation.optString(name);
        }
        // An unknown name is returned unchanged.
        return mApp.optJSONObject("translations").optString(name, name);
    }

    @Override
    public String formatNumber(float value) {
        // Whole values print without decimals, others with two. Example: 3.0 gives "3" and 2.5
        // gives "2.50".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }
}

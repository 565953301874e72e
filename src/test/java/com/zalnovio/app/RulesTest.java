/*
 * Checks two services without any screen. The URL generator fills {name} placeholders from a JSON
 * object and appends the unused keys as a query. The localization service resolves {$key} tokens
 * from an override object first, then from the app's strings, and otherwise returns the bare key.
 * It also fills {name} from a map and formats numbers.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.UrlGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void urlGeneratorFillsPlaceholdersAndAppendsTheRest() throws Exception {
        UrlGenerator generator = UrlGenerator.getInstance();
        JSONObject params = new JSONObject().put("id", "a b").put("q", new JSONObject().put("x", 1));
        // The nested q has no placeholder, so its JSON text is URL-encoded and appended as the
        // query. The space in id becomes %20.
        assertEquals("http://h/items/a%20b?q=%7B%22x%22%3A1%7D", generator.generateUrl("http://h/items/{id}", params));
        // The URL already has a query, so the leftover id joins it with & rather than a second ?.
        assertEquals("http://h/?v=1&id=7", generator.generateUrl("http://h/?v=1", new JSONObject().put("id", 7)));
        assertEquals("http://h/{id}", generator.generateUrl("http://h/{id}", null));
    }

    @Test
    public void translationsComeFromOverrideThenAppElseTheBareName() throws Exception {
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        JSONObject override = new JSONObject().put("HtmlTextPaginationRefreshButton", "Reload");
        assertEquals("Reload", localization.getTranslatedString("{$HtmlTextPaginationRefreshButton}", override, null));
        assertEquals("Refresh", localization.getTranslatedString("HtmlTextPaginationRefreshButton", null, null));
        assertEquals("Missing", localization.getTranslatedString("{$Missing}", null, null));
        assertEquals("Hi Ann!", localization.getTranslatedString("Hi {name}!", null, Map.of("name", "Ann")));
        // Whole values print with no decimals while fractions get two places, so 3f gives "3" and
        // 2.5f gives "2.50".
        assertEquals("3", localization.formatNumber(3f));
        assertEquals("2.50", localization.formatNumber(2.5f));
    }
}

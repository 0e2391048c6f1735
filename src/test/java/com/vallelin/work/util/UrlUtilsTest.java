/*
 * Checks that the app's string resources load under Robolectric and that parseQuery decodes
 * values.
 */
package com.vallelin.work.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vallelin.work.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void appResourceResolvesAndUrlPartIsKeptWhole() {
        assertFalse(RuntimeEnvironment.getApplication().getString(R.string.app_name).isEmpty());
        // "url=x%3Fb&c" decodes to x?b&c, and the bare "c" is kept inside url instead of becoming
        // a key, so the map holds two keys.
        Map<String, String> params = UrlUtils.parseQuery("a=1&url=x%3Fb&c");
        assertEquals("1", params.get("a"));
        assertEquals("x?b&c", params.get("url"));
        assertEquals(2, params.size());
    }
}

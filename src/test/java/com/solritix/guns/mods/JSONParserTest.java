/*
 * Runs makeHttpRequest against a local HTTP server on port 18089. It expects a parsed object for a
 * JSON file, and null both for a path the server lacks and for a file whose body is not a JSON
 * object.
 */
package com.solritix.guns.mods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    // the splash retries or shows its dialog on null
    @Test
    public void answersTheParsedBodyOrNullWhenTheRequestOrTheParseFails() throws Exception {
        JSONParser parser = new JSONParser();
        String server = "http://127.0.0.1:18089/";
        assertEquals(3, parser.makeHttpRequest(server + "adsButton.json", "GET", new HashMap<String, String>()).getJSONArray("links").length());
        assertNull(parser.makeHttpRequest(server + "missing.json", "GET", new HashMap<String, String>()));
        assertNull(parser.makeHttpRequest(server + "ftp/addons/101/modern_guns.mcpack", "GET", new HashMap<String, String>()));
    }
}

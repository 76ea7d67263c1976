/*
 * Fetches a URL with its parameters URL-encoded into the query string and parses the whole
 * response body as one JSON object. I/O errors, HTTP error statuses and bodies that are not a JSON
 * object are logged and give null.
 */
package com.solritix.guns.mods;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class JSONParser {

    // Sends the request with the params as a query string
    // and returns the response body as a JSONObject, or null when the request or the parse fails
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            StringBuilder query = new StringBuilder();
            // HashMap order decides the order of the pairs. An empty map adds no '?', and a null
            // map throws NullPointerException, which the catch does not handle.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            if (query.length() > 0) url += "?" + query;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            StringBuilder body = new StringBuilder();
            try {
                connection.setRequestMethod(method);
                // getInputStream throws IOException for an error status such as 404, so a missing
                // file ends as null.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line).append('\n');
                    }
                }
            } finally {
                connection.disconnect();
            }
            return new JSONObject(body.toString());
        } catch (IOException | JSONException e) {
            Log.e("JSONParser", "Request to " + url + " failed: " + e);
            return null;
        }
    }
}

/*
 * Runs SplashActivity under Robolectric and checks what it does with the map catalogue: it parses
 * the catalogue, saves two title-ordered lists in the "mapDetails" preferences, passes the
 * more-apps links to MainActivity and finishes. The helpers read the saved lists back and control
 * what ConnectivityManager reports. One test feeds a 700-item catalogue from a local HTTP server
 * to check which items are kept. Another test starts with no network and drives the no-internet
 * dialog through its settings and retry buttons.
 */
package com.solritix.guns.mods.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solritix.guns.mods.TestApp;
import com.solritix.guns.mods.items.MapItem;
import com.solritix.guns.mods.items.MoreLinkItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Reads the JSON list stored under key and returns the item titles in their saved order. The
     * key must be present. The TypeToken keeps the List<MapItem> element type, which Gson needs to
     * build MapItem objects rather than maps.
     */
    private static List<String> savedTitles(String key) {
        String json = RuntimeEnvironment.getApplication().getSharedPreferences("mapDetails", Context.MODE_PRIVATE).getString(key, null);
        List<String> titles = new ArrayList<>();
        for (MapItem item : new Gson().<List<MapItem>>fromJson(json, new TypeToken<List<MapItem>>() {
        }.getType())) {
            titles.add(item.getTitleName());
        }
        return titles;
    }

    private static ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Both WIFI and MOBILE get the same state, so the activity sees that state whichever network
     * type it checks.
     */
    private static void setNetwork(NetworkInfo.State state) {
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network().setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
        }
    }

    @Test
    public void loadsTheCatalogueSavesTheListsAndStartsMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = TestApp.startedActivity(splash);

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // maps: "guns" in the title first, then in the text only; the others (index below 401) left out
        assertEquals(Arrays.asList("Guns Arena", "Military Base"), savedTitles("mapDetails"));
        assertEquals(Arrays.asList("Modern Guns Pack", "Guns of World War", "Laser Guns", "Sniper Rifle Mod", "Crossbow Mod"),
                savedTitles("mapDetails2"));
        // Parses only the first raw array element, to check fields the title list does not show:
        // the id, the image links and the pack names.
        MapItem first = new Gson().fromJson(new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("mapDetails", Context.MODE_PRIVATE).getString("mapDetails2", null)).get(0).toString(), MapItem.class);
        assertEquals("101", first.getId());
        assertEquals(Arrays.asList("1.png", "2.png"), first.getImagesLinks());
        assertEquals(Arrays.asList("modern_guns.mcpack", "modern_guns_sounds.mcpack"), Arrays.asList(first.getNamesPack()));
        // the more-apps links, all but the app's own
        List<MoreLinkItem> links = main.getBundleExtra("args").getParcelableArrayList("appLinksForAds");
        assertEquals(2, links.size());
        assertEquals("com.example.cars.mods", links.get(0).getLink());
        assertEquals("More: Castle Maps", links.get(1).getText());
    }

    @Test
    public void keepsOtherItemsOnlyFromIndex401To619() throws Exception {
        // Builds items 0 to 699, all titled "Item i" and with plain text, with two exceptions.
        // Item 650 is titled "Big GUNS", a title match in another letter case. Item 3 has "guns"
        // only in its text and sits below index 401.
        final JSONArray maps = new JSONArray();
        for (int i = 0; i < 700; i++) {
            maps.put(new JSONObject().put("id", i).put("title", i == 650 ? "Big GUNS" : "Item " + i)
                    .put("text", i == 3 ? "more guns" : "plain").put("images", new JSONArray()).put("downloads", new JSONArray()));
        }
        // Port 0 lets the system choose a free port, which the test reads back when building the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("{\"maps\":" + maps + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // With no network, setup shows the no-internet dialog instead of loading the catalogue
            // itself. That leaves the explicit task below as the only load.
            setNetwork(NetworkInfo.State.DISCONNECTED);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            setNetwork(NetworkInfo.State.CONNECTED);
            splash.new ParseMapsTask().execute("http://127.0.0.1:" + server.getAddress().getPort() + "/maps.json");
            TestApp.startedActivity(splash);
        } finally {
            // Stopping inside finally frees the port even if setup or the task throws.
            server.stop(0);
        }

        List<String> titles = savedTitles("mapDetails");
        // The two "guns" matches come first, in the order title match then text match. They are
        // followed by the other items 401 to 619 inclusive, which is 219 items.
        assertEquals(2 + 219, titles.size());
        assertEquals(Arrays.asList("Big GUNS", "Item 3", "Item 401"), titles.subList(0, 3));
        assertEquals("Item 619", titles.get(titles.size() - 1));
    }

    @Test
    public void withoutNetworkShowsTheDialogWhoseRetryLoadsTheCatalogue() throws Exception {
        setNetwork(NetworkInfo.State.DISCONNECTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(com.solritix.guns.mods.R.string.splash_dialog_no_internet_message), shadowOf(dialog).getMessage());

        // The negative button opens the wireless settings. Idling the main looper runs the work
        // the click posted before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(splash).getNextStartedActivity().getAction());

        // The dialog is fetched again so that the retry button is pressed on the dialog showing
        // after the settings step.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        setNetwork(NetworkInfo.State.CONNECTED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestApp.startedActivity(splash).getComponent().getClassName());
        assertEquals(5, savedTitles("mapDetails2").size());
    }
}

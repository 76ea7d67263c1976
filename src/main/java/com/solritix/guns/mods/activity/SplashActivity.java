/*
 * Shows a splash screen while it fetches three JSON documents from the server in a fixed chain
 * (maps, then mods, then links to other apps), sorts the map and mod entries into lists, and opens
 * MainActivity once both the data and the interstitial ad are settled. Control runs onCreate →
 * ParseMapsTask → ParseAddonsTask → ParseMoreAppsTask → dataLoaded, while the interstitial
 * listener sets loadAds on its own schedule; whichever side finishes second calls startApp. The
 * state field records the last stage parsed so the no-internet dialog's retry button can rerun the
 * right fetch. A fetch that returns nothing is retried after three seconds if a network is
 * connected, and otherwise the dialog is shown.
 */
package com.solritix.guns.mods.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.solritix.guns.mods.JSONParser;
import com.solritix.guns.mods.R;
import com.solritix.guns.mods.ads.AdmobAdsHelper;
import com.solritix.guns.mods.constants.SearchConst;
import com.solritix.guns.mods.items.MapItem;
import com.solritix.guns.mods.items.MoreLinkItem;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Each category is split three ways: entries whose title matches a keyword, entries matched
     * only by their text, and the remaining entries inside an index window. startApp joins them in
     * that order.
     */
    private ArrayList<MapItem> mapDetails = new ArrayList<>(), modDetails = new ArrayList<>(), otherMaps = new ArrayList<>(), otherMods = new ArrayList<>(), mapsByText = new ArrayList<>(), modsByText = new ArrayList<>();
    /**
     * Null until ParseMoreAppsTask's onPostExecute assigns it, and it is then handed to
     * MainActivity as a parcelable list.
     */
    private ArrayList<MoreLinkItem> appLinks;
    /**
     * loadAds and loadData act as a join. The ad listener sets one and dataLoaded sets the other,
     * and each setter calls startApp only if the other flag is already true.
     */
    boolean loadAds = false;
    boolean loadData = false;
    /**
     * 0 means nothing has been parsed, 1 means maps are done, 2 means mods are done, and 3 means
     * links are done. showDialog switches on it to pick the fetch to retry, and it has no case for
     * 3.
     */
    int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //Initialize Mobile Ads SDK for Ads
        MobileAds.initialize(this, getString(R.string.id_admob_application));
        AdmobAdsHelper.createInterstitial(this);
        // The rewarded video is only preloaded here, so all its callbacks are left empty.
        AdmobAdsHelper.createRewardedVideo(this, new AdmobAdsHelper.RewardedListener() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onRewarded() {
            }

            @Override
            public void onLoad() {

            }
        });
        // Success and failure are handled the same way, so an ad that fails to load still lets the
        // app start.
        AdmobAdsHelper.interListener= new AdmobAdsHelper.InterListener() {
            @Override
            public void onLoad() {
                loadAds = true;
                if(loadData) startApp();
            }
            @Override
            public void onFailed() {
                loadAds = true;
                if(loadData) startApp();
            }
        };
        metrica();
        // A launch with no network shows the dialog, and because state is still 0, its retry
        // starts from the maps fetch.
        if (isConnectingToInternet())
            new ParseMapsTask().execute("http://" + getString(R.string.ip_server) + "/maps.json");
        else showDialog(this);

    }
    /**
     * Increments a persistent launch counter and reports it twice to each service: once as a
     * parameter and once inside the event name. For example, the third launch logs "openSplash"
     * with 3 and also "openSplash3". The reads after apply() see the new value because apply
     * updates the in-memory preferences at once.
     */
    private void metrica(){
        //Report Open Activity Event
        SharedPreferences sp = getSharedPreferences("Metrica",MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("openSplash",sp.getInt("openSplash",0) + 1);
        ed.apply();
        Map<String, Object> mp = new HashMap<>();
        mp.put("openSplash", sp.getInt("openSplash",0));
        YandexMetrica.reportEvent("OpenActivity", mp);
        YandexMetrica.reportEvent("openSplash" + sp.getInt("openSplash",0));

        Bundle params = new Bundle();
        params.putInt("count",sp.getInt("openSplash",0));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("openSplash", params);
        mFirebaseAnalytics.logEvent("openSplash" + sp.getInt("openSplash",0), params);
    }
    /**
     * The dialog cannot be dismissed with back because of setCancelable(false). The retry button
     * resumes the chain at the stage after the last one parsed.
     */
    public void showDialog(Activity activity) {
        final AlertDialog alert = new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.splash_dialog_no_internet_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.splash_dialog_no_internet_positive_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each case starts only the next fetch, and that task then chains
                                // the later ones itself.
                                switch (state){
                                    case 0:
                                        new ParseMapsTask().execute("http://" + getString(R.string.ip_server) + "/maps.json");
                                        break;
                                    case 1:
                                        new ParseAddonsTask().execute("http://" + getString(R.string.ip_server) + "/mods.json");
                                        break;
                                    case 2:
                                        new ParseMoreAppsTask().execute("http://" + getString(R.string.ip_server) + "/adsButton.json");
                                        break;
                                }

                            }
                        }).setNegativeButton(getString(R.string.splash_dialog_no_internet_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system wireless settings and recreates this activity. The
                        // recreated activity runs onCreate again and starts over from the maps
                        // fetch.
                        startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        recreate();
                    }
                })
                .create();
        // If the dialog is ever cancelled while still offline, it is shown again so the user
        // cannot pass it without a connection.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isConnectingToInternet())
                    alert.show();
            }
        });
        alert.show();
    }

    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
     * It returns false when the service or the array is null, or when nothing is connected.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;
    }


    /**
     * This is the last step of the fetch chain, and the ad listener is the other path into
     * startApp.
     */
    private void dataLoaded() {
        loadData=true;
        if(loadAds) startApp();
    }
    /**
     * Builds the final lists by appending the text matches and then the other entries after the
     * title matches. For example, 5 title hits, 2 text hits and 10 others give 17 maps. Both lists
     * are stored as Gson JSON in the "mapDetails" preferences file, maps under "mapDetails" and
     * mods under "mapDetails2", and the app links travel in the intent bundle.
     */
    private void startApp() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        Bundle args = new Bundle();
        mapDetails.addAll(mapsByText);
        mapDetails.addAll(otherMaps);
        modDetails.addAll(modsByText);
        modDetails.addAll(otherMods);
        Gson gson = new Gson();
        String jsonMaps = gson.toJson(mapDetails);
        String jsonMods = gson.toJson(modDetails);
        getSharedPreferences("mapDetails",MODE_PRIVATE).edit().putString("mapDetails",jsonMaps).putString("mapDetails2",jsonMods).apply();
        args.putParcelableArrayList("appLinksForAds", appLinks);
        i.putExtra("args", args);
        startActivity(i);
        finish();
        // The listener is cleared before the interstitial is shown, so a late ad callback cannot
        // call startApp a second time.
        AdmobAdsHelper.interListener= null;
        AdmobAdsHelper.showInterstitial(this);
    }

    /**
     * This is the third stage, which fetches links to other apps. Its success ends the chain
     * through dataLoaded.
     */
    @SuppressLint("StaticFieldLeak")
    class ParseMoreAppsTask extends AsyncTask<String, String, String> {
        String myresponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];

            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.makeHttpRequest(url, "GET", new HashMap<String, String>());
            // On a null response, a fresh task is scheduled on the main looper after 3000 ms if a
            // network is connected, and otherwise the dialog is shown on the UI thread. Either way
            // this task returns null, so its onPostExecute does nothing.
            if (json == null) {
                if(isConnectingToInternet())
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        new ParseMoreAppsTask().execute("http://" + getString(R.string.ip_server) + "/adsButton.json");
                    }
                }, 3000);
                else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(SplashActivity.this);
                    }
                });



            } else {

                myresponse = json.toString();
            }

            return myresponse;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String result) {
            // With a null result, dataLoaded is never reached from this task, and the retried task
            // or the dialog takes over.
            if(result != null) {
                try {
                    // Set before parsing, so a bad JSON body still moves state past this stage.
                    state = 3;
                    JSONObject arrLinks = new JSONObject(result);

                    JSONArray ja = arrLinks.getJSONArray("links");
                    String packageName;

                    appLinks = new ArrayList<>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject c = ja.getJSONObject(i);
                        packageName = c.getString("package");
                        String text = c.getString("text");
                        String link = c.getString("link");

                        // Links whose package equals this app's own package name, compared without
                        // regard to case, are left out.
                        if (!packageName.equalsIgnoreCase(getPackageName()))
                            appLinks.add(new MoreLinkItem(packageName, text, link));

                    }


                } catch (JSONException e) {
                    // A parse error is only logged. dataLoaded still runs below, so appLinks may
                    // be partial or still null when MainActivity opens.
                    e.printStackTrace();

                }
                dataLoaded();
            }
        }
    }


    /**
     * This is the second stage, which fetches mods.json, parses it into the mod lists and then
     * starts the links fetch.
     */
    @SuppressLint("StaticFieldLeak")
    class ParseAddonsTask extends AsyncTask<String, String, String> {
        private String response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];

            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.makeHttpRequest(url, "GET", new HashMap<String, String>());

            if (json == null) {
                if(isConnectingToInternet())
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        new ParseAddonsTask().execute("http://" + getString(R.string.ip_server) + "/mods.json");
                    }
                }, 3000);else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(SplashActivity.this);
                    }
                });
            } else {
                response = json.toString();
            }

            return response;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String json_res) {

            // Tests the response field rather than the parameter. doInBackground returns that
            // field, so both hold the same value.
            if (response != null) {
                try {
                    // Set before parsing, so an offline retry after this point begins with the
                    // links fetch.
                    state = 2;
                    // Getting JSON Array
                    JSONObject arrMaps = new JSONObject(response);

                    JSONArray ja = arrMaps.getJSONArray("maps");
                    ArrayList<String> imagesLinks;
                    String[] urlsArray;

                    // Fresh lists replace whatever was there, so entries from an earlier run of
                    // this stage are dropped.
                    modDetails = new ArrayList<>();
                    modsByText = new ArrayList<>();
                    otherMods = new ArrayList<>();
                    for (int i = 0; i < ja.length(); i++) {
                        imagesLinks = new ArrayList<>();
                        JSONObject c = ja.getJSONObject(i);
                        // Storing each json item in variable
                        JSONArray images = c.getJSONArray("images");
                        for (int j = 0; j < images.length(); j++) {
                            imagesLinks.add(images.getJSONObject(j).getString("url"));
                        }
                        String id = c.getString("id");
                        String title = c.getString("title");
                        JSONArray download = c.getJSONArray("downloads");

                        urlsArray = new String[download.length()];
                        for (int j = 0; j < download.length(); j++) {
                            urlsArray[j] = download.getJSONObject(j).getString("url");
                        }
                        String text = c.getString("text");

                        // Each entry lands in exactly one list. A keyword in the title puts it in
                        // modDetails. A keyword only in the text puts it in modsByText. Otherwise
                        // it goes to otherMods only when its array index is strictly greater than
                        // SearchConst.otherMapsandMods and below 620, so index 620 and later
                        // entries are dropped.
                        if (title.toLowerCase().contains(SearchConst.keyMods1.toLowerCase()) || title.toLowerCase().contains(SearchConst.keyMods2.toLowerCase()) || title.toLowerCase().contains(SearchConst.keyMods3.toLowerCase()) || title.toLowerCase().contains(SearchConst.keyMods4.toLowerCase()))
                            modDetails.add(new MapItem(imagesLinks, title, text, urlsArray, id));
                        else if ((text.toLowerCase().contains(SearchConst.keyMods1) || text.toLowerCase().contains(SearchConst.keyMods2) || text.toLowerCase().contains(SearchConst.keyMods3) || text.toLowerCase().contains(SearchConst.keyMods4)) && !(title.toLowerCase().contains(SearchConst.keyMods1) || title.toLowerCase().contains(SearchConst.keyMods2) || title.toLowerCase().contains(SearchConst.keyMods3) || title.toLowerCase().contains(SearchConst.keyMods4)))
                            modsByText.add(new MapItem(imagesLinks, title, text, urlsArray, id));
                        else {if(i > SearchConst.otherMapsandMods && i < 620)otherMods.add(new MapItem(imagesLinks, title, text, urlsArray, id));}
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, and entries parsed before it stay in the
                    // lists.
                    e.printStackTrace();
                }
                // The next stage starts even after a parse error, as long as the body was
                // received.
                new ParseMoreAppsTask().execute("http://" + getString(R.string.ip_server) + "/adsButton.json");
            }


        }
    }

    /**
     * This is the first stage, started from onCreate or the dialog's retry. It fetches maps.json
     * and then chains to ParseAddonsTask.
     */
    @SuppressLint("StaticFieldLeak")

    class ParseMapsTask extends AsyncTask<String, String, String> {
        private String response = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... args) {
            String url = args[0];

            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.makeHttpRequest(url, "GET", new HashMap<String, String>());


            // Same retry rule as the other stages: after 3 seconds when connected, or the dialog
            // when offline.
            if (json == null) {
                if(isConnectingToInternet())
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        new ParseMapsTask().execute("http://" + getString(R.string.ip_server) + "/maps.json");
                    }
                }, 3000);else runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(SplashActivity.this);
                    }
                });

            } else {
                response = json.toString();
            }

            return response;
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String json_res) {

            if (response != null) {
                try {
                    // Set before parsing, so a later retry from the dialog skips the maps fetch.
                    state = 1;
                    // Getting JSON Array
                    JSONObject arrMaps = new JSONObject(response);

                    JSONArray ja = arrMaps.getJSONArray("maps");
                    ArrayList<String> imagesLinks;
                    String[] urlsArray;

                    // The three map lists are rebuilt from scratch on each successful fetch of
                    // this stage.
                    mapDetails = new ArrayList<>();
                    mapsByText = new ArrayList<>();
                    otherMaps = new ArrayList<>();

                    for (int i = 0; i < ja.length(); i++) {
                        imagesLinks = new ArrayList<>();
                        JSONObject c = ja.getJSONObject(i);
                        // Storing each json item in variable
                        JSONArray images = c.getJSONArray("images");
                        for (int j = 0; j < images.length(); j++) {
                            imagesLinks.add(images.getJSONObject(j).getString("url"));
                        }
                        String id = c.getString("id");
                        String title = c.getString("title");
                        JSONArray download = c.getJSONArray("downloads");

                        urlsArray = new String[download.length()];
                        for (int j = 0; j < download.length(); j++) {
                            urlsArray[j] = download.getJSONObject(j).getString("url");
                        }
                        String text = c.getString("text");

                        // The title branch wins first. The text branch also demands that no key
                        // appears in the title, and everything else falls into the index window
                        // between SearchConst.otherMapsandMods and 620, both ends excluded.
                        if (title.toLowerCase().contains(SearchConst.keyMaps1) || title.toLowerCase().contains(SearchConst.keyMaps2) || title.toLowerCase().contains(SearchConst.keyMaps3) || title.toLowerCase().contains(SearchConst.keyMaps4))
                            mapDetails.add(new MapItem(imagesLinks, title, text, urlsArray, id));
                        else if ((text.toLowerCase().contains(SearchConst.keyMaps1) || text.toLowerCase().contains(SearchConst.keyMaps2) || text.toLowerCase().contains(SearchConst.keyMaps3) || text.toLowerCase().contains(SearchConst.keyMaps4)) && !(title.toLowerCase().contains(SearchConst.keyMaps1) || title.toLowerCase().contains(SearchConst.keyMaps2) || title.toLowerCase().contains(SearchConst.keyMaps3) || title.toLowerCase().contains(SearchConst.keyMaps4)))
                            mapsByText.add(new MapItem(imagesLinks, title, text, urlsArray, id));
                        else {if(i > SearchConst.otherMapsandMods && i < 620)otherMaps.add(new MapItem(imagesLinks, title, text, urlsArray, id));}
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The mods fetch starts only from here, after the maps body has arrived.
                new ParseAddonsTask().execute("http://" + getString(R.string.ip_server) + "/mods.json");
            }
        }
    }


}

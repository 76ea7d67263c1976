/*
 * Opens ModOrMapDetailActivity with an item passed the way a card passes it, and checks its
 * picture slider, instruction dialog, download rows, install intent, rate prompt, favorite button,
 * back navigation and more-apps button. Downloads finish asynchronously, so tests poll with
 * runUntil until the row button leaves its downloading label and the expected number of toasts has
 * appeared. Saved files sit in LoadingAdapter.filedir and their flags in the default shared
 * preferences, which preference reads back. setUp resets the static MainActivity fields the tests
 * depend on before each activity is opened.
 */
package com.solritix.guns.mods.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.smarteist.autoimageslider.SliderLayout;
import com.solritix.guns.mods.R;
import com.solritix.guns.mods.TestApp;
import com.solritix.guns.mods.adapter.LoadingAdapter;
import com.solritix.guns.mods.ads.AdmobAdsHelper;
import com.solritix.guns.mods.dataBase.DBReader;
import com.solritix.guns.mods.items.MapItem;
import com.solritix.guns.mods.items.MoreLinkItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModOrMapDetailActivityTest {
    /**
     * Two pictures and two files, so the slider has two slides and the download list has rows 0
     * and 1. Id 101 prefixes the saved-file flags.
     */
    private static final MapItem MODERN_GUNS = new MapItem(new ArrayList<>(Arrays.asList("1.png", "2.png")), "Modern Guns Pack",
            "Rifles, pistols and shotguns.", new String[]{"modern_guns.mcpack", "modern_guns_sounds.mcpack"}, "101");
    private ModOrMapDetailActivity detail;

    @Before
    public void setUp() {
        AdmobAdsHelper.createInterstitial(RuntimeEnvironment.getApplication());
        // Both fields are static on MainActivity: no more-apps links and the refresh flag cleared,
        // so each test starts from the same state.
        MainActivity.appLinksForAds = null;
        MainActivity.vpIsUpdate = false;
        detail = open(MODERN_GUNS);
    }

    // as a card of the list opens it
    private static ModOrMapDetailActivity open(MapItem item) {
        // The Parcelable goes into a Bundle, and that Bundle is itself put into the intent under
        // the same key, details_map_mod.
        Bundle bundle = new Bundle();
        bundle.putParcelable("details_map_mod", item);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModOrMapDetailActivity.class).putExtra("details_map_mod", bundle);
        ModOrMapDetailActivity activity = Robolectric.buildActivity(ModOrMapDetailActivity.class, intent).setup().get();
        // Idling lets work posted during setup run before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so the rows are bound; the position must be laid out, or the view holder is
        // null.
        return ((RecyclerView) detail.findViewById(R.id.downloads_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowButton(int position) {
        return ((TextView) row(position).findViewById(R.id.tvDownload)).getText().toString();
    }

    /**
     * toasts is the total shown since the test began, not the count for this click: download(1, 4)
     * in the failure test waits for the fourth toast. Waiting on the label alone could return
     * before a failure toast appears.
     */
    private void download(final int position, final int toasts) throws Exception {
        row(position).findViewById(R.id.btnDownload).performClick();
        TestApp.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rowButton(position).equals(detail.getString(R.string.downloading_button_text)) && ShadowToast.shownToastCount() == toasts;
            }
        });
    }

    private int preference(String name, String key) {
        // A null name reads the default shared preferences; a missing key reads as 0.
        return (name == null ? PreferenceManager.getDefaultSharedPreferences(detail)
                : detail.getSharedPreferences(name, Context.MODE_PRIVATE)).getInt(key, 0);
    }

    @Test
    public void showsTheItemItsTurningPicturesAndTheInstructionOnTheFirstVisit() throws Exception {
        assertEquals("Modern Guns Pack", ((TextView) detail.findViewById(R.id.textNamePack)).getText().toString());
        assertEquals("Rifles, pistols and shotguns.", ((TextView) detail.findViewById(R.id.textDescriptionLoad)).getText().toString());
        final SliderLayout slider = detail.findViewById(R.id.imageSlider);
        // One child per picture; the second stays GONE until 2 seconds of looper time have passed.
        assertEquals(2, slider.getChildCount());
        assertEquals(View.GONE, slider.getChildAt(1).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, slider.getChildAt(1).getVisibility());
        TestApp.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) slider.getChildAt(0)).getDrawable() != null;
            }
        });

        // The instruction dialog shows by itself on the first visit.
        AlertDialog instruction = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(instruction.isShowing());
        instruction.findViewById(R.id.imageCloseDialog).performClick();
        assertFalse(instruction.isShowing());
        detail = open(MODERN_GUNS);
        // Reopening after it was closed shows no new dialog, so the latest dialog is still the
        // same one. The imageInstruction button shows it again.
        assertSame(instruction, ShadowAlertDialog.getLatestAlertDialog());
        detail.findViewById(R.id.imageInstruction).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void downloadsTheFileAndInstallsItIntoMinecraft() throws Exception {
        // Zero toasts, since a successful download shows none.
        download(0, 0);
        File file = new File(LoadingAdapter.filedir, "modern_guns.mcpack");
        assertEquals("Install", rowButton(0));
        // The flag key is item id, underscore, file name, underscore, saved, so 101 and
        // modern_guns.mcpack give 101_modern_guns.mcpack_saved.
        assertEquals(1, preference(null, "101_modern_guns.mcpack_saved"));
        // The saved bytes must equal the body the server sent for that file.
        assertEquals("Placeholder download: modern_guns.mcpack (Modern Guns Pack)\n", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));

        row(0).findViewById(R.id.btnDownload).performClick();
        // Before the package below is installed, Install only shows a toast.
        assertEquals(detail.getString(R.string.download_adapter_minecraft_no_install), ShadowToast.getTextOfLatestToast());
        PackageInfo minecraft = new PackageInfo();
        minecraft.packageName = "com.mojang.minecraftpe";
        minecraft.applicationInfo = new ApplicationInfo();
        minecraft.applicationInfo.packageName = minecraft.packageName;
        shadowOf(detail.getPackageManager()).installPackage(minecraft);
        row(0).findViewById(R.id.btnDownload).performClick();
        Intent install = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is offered as a content URI under maps/ with FLAG_GRANT_READ_URI_PERMISSION,
        // not as a file path.
        assertEquals(Uri.parse("content://com.solritix.guns.mods.share/maps/modern_guns.mcpack"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Now no activity resolves the view intent, so startActivity fails and the no-handler
        // toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(0).findViewById(R.id.btnDownload).performClick();
        assertEquals(detail.getString(R.string.download_adapter_no_handler_for_this_type), ShadowToast.getTextOfLatestToast());
        // All three Install taps count, including the two that opened nothing.
        assertEquals(3, preference(null, "COUNT_INSTALL"));

        // a row remembers its file, and goes back to Download once the file has gone
        detail = open(MODERN_GUNS);
        assertEquals("Install", rowButton(0));
        assertTrue(file.delete());
        detail = open(MODERN_GUNS);
        assertEquals("Download", rowButton(0));
        // Once the file is gone the flag reads 0 again, whether it was reset or removed.
        assertEquals(0, preference(null, "101_modern_guns.mcpack_saved"));
    }

    @Test
    public void aFileSentWithoutALengthIsSavedUnderItsOwnNameWhileTheListScrolls() throws Exception {
        // Twenty rows make the list longer than the screen, so scrolling by 10000 pixels moves row
        // 0 out of view while its download is still waiting.
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++) files[i] = "file" + i + ".mcpack";
        detail = open(TestApp.item("101", "Many files", files));
        // the file comes through this proxy (an empty nonProxyHosts sends 127.0.0.1 to it too), chunked with
        // no Content-Length, once the list has scrolled on
        final CountDownLatch scrolled = new CountDownLatch(1);
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The response is held back until the test has scrolled.
                    scrolled.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // A length of 0 makes the server send the body chunked, with no Content-Length
                // header.
                exchange.sendResponseHeaders(200, 0);
                // The body is the request path, so the saved file shows which URL was requested.
                exchange.getResponseBody().write(exchange.getRequestURI().getPath().getBytes("UTF-8"));
                exchange.close();
            }
        });
        proxy.start();
        // HttpURLConnection reads these system properties and sends its requests through the
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        try {
            row(0).findViewById(R.id.btnDownload).performClick();
            ((RecyclerView) detail.findViewById(R.id.downloads_list)).scrollBy(0, 10000);
            scrolled.countDown();
            TestApp.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return preference(null, "101_saved") == 1;
                }
            });
        } finally {
            // Cleared in finally so later tests connect directly even if the wait times out.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            proxy.stop(0);
        }
        assertEquals(1, preference(null, "101_file0.mcpack_saved"));
        // Row 0's file is requested as /ftp/addons/ plus the item id plus the file name, and is
        // saved under its own file name.
        assertEquals("/ftp/addons/101/file0.mcpack", new String(java.nio.file.Files.readAllBytes(new File(LoadingAdapter.filedir, "file0.mcpack").toPath()), "UTF-8"));
    }

    @Test
    public void aFileTheServerLacksAsksForStorageAndRetriesOtherFailuresSayNoConnection() throws Exception {
        // Row 0 names a file the server lacks; row 1 names a file with a space.
        detail = open(new MapItem(new ArrayList<>(Arrays.asList("1.png")), "Broken", "Broken", new String[]{"missing.mcpack", "bad name.mcpack"}, "101"));
        // One toast, no_download, and the row goes back to Download; the failure also asks for
        // permissions.
        download(0, 1);
        assertEquals(detail.getString(R.string.download_adapter_no_download), ShadowToast.getTextOfLatestToast());
        assertEquals("Download", rowButton(0));
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        // Denial shows the second toast. Granting retries the download, which fails again with the
        // third toast.
        detail.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(detail.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        detail.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApp.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 3;
            }
        });
        assertEquals(detail.getString(R.string.download_adapter_no_download), ShadowToast.getTextOfLatestToast());

        // a request the server refuses (400)
        download(1, 4);
        assertEquals(detail.getString(R.string.download_adapter_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterAnInstallADownloadOpensTheRateDialogOnceTheCountIsDown() throws Exception {
        // Presets one counted install and a countdown of 1 in COUNT_TO_SHOW.
        PreferenceManager.getDefaultSharedPreferences(detail).edit().putInt("COUNT_INSTALL", 1).apply();
        detail.getSharedPreferences("COUNT_TO_SHOW", Context.MODE_PRIVATE).edit().putInt("COUNT", 1).apply();
        AlertDialog instruction = ShadowAlertDialog.getLatestAlertDialog();
        download(0, 0);
        // The first download shows no new dialog, so the latest is still the instruction dialog,
        // and it lowers COUNT from 1 to 0.
        assertSame(instruction, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, preference("COUNT_TO_SHOW", "COUNT"));

        download(1, 0);
        // At 0 the next download shows the rate dialog; any star closes it and sets COUNT to -1.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.star3).performClick();
        assertFalse(rate.isShowing());
        assertEquals(-1, preference("COUNT_TO_SHOW", "COUNT"));
    }

    @Test
    public void favoriteButtonTogglesTheFavoriteAndBackRefreshesTheMainScreen() {
        FloatingActionButton favorite = detail.findViewById(R.id.floatingActionButton);
        // Three taps add, remove and add again, so 101 stays a favorite for the reopen below.
        favorite.performClick();
        assertEquals(Arrays.asList("101"), Arrays.asList(new DBReader(detail).viewFavoriteModsAndMaps()));
        assertEquals(R.drawable.heart_red, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertEquals(0, new DBReader(detail).viewFavoriteModsAndMaps().length);
        assertEquals(R.drawable.heart_for_floating_button, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();

        // Back sets MainActivity.vpIsUpdate for the main screen and counts one interstitial
        // opening.
        detail.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.vpIsUpdate);
        assertEquals(1, preference("Metrica", "InterOpen"));
        // The favorite is kept in the database, so a new activity starts with the red heart.
        detail = open(MODERN_GUNS);
        assertEquals(R.drawable.heart_red, shadowOf(((FloatingActionButton) detail.findViewById(R.id.floatingActionButton))
                .getDrawable()).getCreatedFromResId());

        // the action bar's up arrow also goes back and shows the interstitial
        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        // The up arrow finishes the activity and raises InterOpen to 2.
        assertTrue(detail.isFinishing());
        assertEquals(2, preference("Metrica", "InterOpen"));
    }

    @Test
    public void moreAppsButtonOpensTheLinkedAppsPageAndHidesWithoutLinks() {
        // With appLinksForAds null the button is GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.btnAds).getVisibility());

        MainActivity.appLinksForAds = new ArrayList<>(Arrays.asList(new MoreLinkItem("com.example.cars.mods", "More: Cars Mods", "com.example.cars.mods")));
        // The links are set before the activity opens, so it is opened again after setting them.
        detail = open(MODERN_GUNS);
        assertEquals("More: Cars Mods", ((TextView) detail.findViewById(R.id.tvAds)).getText().toString());
        detail.findViewById(R.id.btnAds).performClick();
        assertEquals("market://details?id=com.example.cars.mods", shadowOf(detail).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.cars.mods"));
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // As with the rate dialog, a failing market intent falls back to the registered web URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        detail.findViewById(R.id.btnAds).performClick();
        assertEquals(web.getData(), shadowOf(detail).getNextStartedActivity().getData());
    }
}

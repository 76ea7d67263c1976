/*
 * Drives MainActivity under Robolectric with mod and map lists saved into shared preferences
 * before it is built, then checks its tabs, cards, favorites, locked cards, ad counters, rate
 * dialog and share flow. Card lookups go through list, which idles the main looper first, so work
 * posted by a click has run before anything is read back. Counters are read from the Metrica,
 * COINS and COUNT_TO_SHOW preference files. Started activities are read from the shadow's queue,
 * which getNextStartedActivity empties one intent at a time.
 */
package com.solritix.guns.mods.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solritix.guns.mods.R;
import com.solritix.guns.mods.TestApp;
import com.solritix.guns.mods.ads.AdmobAdsHelper;
import com.solritix.guns.mods.dataBase.DBReader;
import com.solritix.guns.mods.items.MapItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1000dp-tall screen keeps all five mod cards laid out, so findViewHolderForAdapterPosition
 * finds each of positions 0 to 4 instead of returning null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // the ads and lists as the splash leaves them
        AdmobAdsHelper.createInterstitial(app);
        // interListener is static, so it is cleared here; no listener from an earlier setup then
        // receives this test's interstitial events.
        AdmobAdsHelper.interListener = null;
        // One map and five mods. The Mods tab lists the mods in this order, so position 3 is id
        // 103, the card later unlocked under the key POSITION103.
        TestApp.saveLists(new ArrayList<>(Arrays.asList(TestApp.item("1", "Guns Arena"))),
                new ArrayList<>(Arrays.asList(TestApp.item("101", "Modern Guns Pack"), TestApp.item("104", "Guns of World War"),
                        TestApp.item("105", "Laser Guns"), TestApp.item("103", "Sniper Rifle Mod"), TestApp.item("106", "Crossbow Mod"))));
        // setup takes the activity through create, start and resume, so the lists saved above are
        // already in place when it reads them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, then takes the tab's fragment from the pager adapter and casts its root view,
     * so that view must be a RecyclerView.
     */
    private RecyclerView list(int tab) {
        idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    private View card(int tab, int position) {
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles(int tab) {
        List<String> titles = new ArrayList<>();
        // list is called on every pass, so the looper is idled again before each card is read.
        for (int i = 0; i < list(tab).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) card(tab, i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    private int heart(int tab, int position) {
        // getCreatedFromResId gives the drawable resource the heart was set from, which the tests
        // compare with heart_red or heart_for_card.
        return shadowOf(((ImageView) card(tab, position).findViewById(R.id.fav_image_button)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog openPremiumDialog() {
        // The click goes to the lock overlay of card 3, the only locked card among the five, not
        // to the card itself.
        card(0, 3).findViewById(R.id.closed).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheModsTabWithPicturesAndAnEmptyFavoriteTab() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Mods", tabs.getTabAt(0).getText());
        assertEquals("Favorite", tabs.getTabAt(1).getText());
        assertEquals(Arrays.asList("Modern Guns Pack", "Guns of World War", "Laser Guns", "Sniper Rifle Mod", "Crossbow Mod"), titles(0));
        assertEquals("Laser Guns text", ((TextView) card(0, 2).findViewById(R.id.textDescription)).getText().toString());
        assertTrue(titles(1).isEmpty());
        // One creation counts one opening of the main menu.
        assertEquals(1, main.getSharedPreferences("Metrica", Context.MODE_PRIVATE).getInt("openMainMenu", 0));
        // the first picture, from the content stand-in
        TestApp.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture arrives asynchronously, so runUntil keeps advancing the looper until
                // the ImageView has a drawable.
                return ((ImageView) card(0, 0).findViewById(R.id.mod_map_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void heartAddsAndRemovesTheFavoriteAndTheFavoriteTabFollows() {
        // Card 1 is id 104, which becomes the only stored favorite.
        card(0, 1).findViewById(R.id.fav_image_button).performClick();
        assertEquals(Arrays.asList("104"), Arrays.asList(new DBReader(main).viewFavoriteModsAndMaps()));
        assertEquals(R.drawable.heart_red, heart(0, 1));
        assertEquals(Arrays.asList("Guns of World War"), titles(1));

        // Removing it through the Favorite tab's card also resets the heart on the Mods tab card,
        // so both tabs follow the same stored favorites.
        card(1, 0).findViewById(R.id.fav_image_button).performClick();
        assertEquals(0, new DBReader(main).viewFavoriteModsAndMaps().length);
        assertEquals(R.drawable.heart_for_card, heart(0, 1));
        assertTrue(titles(1).isEmpty());
    }

    @Test
    public void everyFourthCardIsLockedAndTheLockAsksForALoadedVideo() {
        for (int i = 0; i < 5; i++) {
            // Only index 3 is locked among positions 0 to 4. On the others the overlay is
            // INVISIBLE rather than GONE.
            assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, card(0, i).findViewById(R.id.closed).getVisibility());
        }
        // Tapping a locked card or its heart opens nothing and stores no favorite.
        card(0, 3).performClick();
        card(0, 3).findViewById(R.id.fav_image_button).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, new DBReader(main).viewFavoriteModsAndMaps().length);

        // With no rewarded video loaded, the positive button only shows a toast.
        AdmobAdsHelper.rewardIsLoad = false;
        AlertDialog dialog = openPremiumDialog();
        assertEquals(main.getString(R.string.dialog_open_premium_item_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.toast_revarded_video_not_loaded), ShadowToast.getTextOfLatestToast());

        dialog = openPremiumDialog();
        // The negative button just closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRewardedVideoUnlocksTheCardAndOpensIt() {
        // The listener does nothing, so only the activity's own reward handling is observed.
        AdmobAdsHelper.createRewardedVideo(main, new AdmobAdsHelper.RewardedListener() {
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
        idle();
        openPremiumDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The unlock is stored in COINS as POSITION plus the item id, here POSITION103, and the
        // card then shows without its lock.
        assertTrue(main.getSharedPreferences("COINS", Context.MODE_PRIVATE).getBoolean("POSITION103", false));
        assertEquals(View.INVISIBLE, card(0, 3).findViewById(R.id.closed).getVisibility());
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ModOrMapDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The item travels as a Parcelable inside a Bundle extra stored under the same key.
        assertEquals("103", detail.getBundleExtra("details_map_mod").<MapItem>getParcelable("details_map_mod").getId());
    }

    @Test
    public void tappingACardOpensItsDetailAndShowsTheInterstitial() {
        card(0, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ModOrMapDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Modern Guns Pack", detail.getBundleExtra(ModOrMapDetailActivity.EXTRA_MAP_DETAIL)
                .<MapItem>getParcelable(ModOrMapDetailActivity.EXTRA_MAP_DETAIL).getTitleName());
        // shown, closed and loaded again, with no splash listening any more
        idle();
        idle();
        // One card tap counts one interstitial opening.
        assertEquals(1, main.getSharedPreferences("Metrica", Context.MODE_PRIVATE).getInt("InterOpen", 0));
    }

    @Test
    public void tappingTheBannerCountsItsClickAndOpening() {
        main.findViewById(R.id.adView).performClick();
        // A single banner tap raises both the click counter and the open counter to 1.
        assertEquals(1, main.getSharedPreferences("Metrica", Context.MODE_PRIVATE).getInt("BannerMainClick", 0));
        assertEquals(1, main.getSharedPreferences("Metrica", Context.MODE_PRIVATE).getInt("BannerMainOpen", 0));
    }

    @Test
    public void rateDialogStarsCloseItAndTheFifthOpensTheMarketPage() {
        // Both a low star and the top star close the dialog and set COUNT to -1. Only star5 starts
        // an activity, so the first queued intent after the loop is the market URI.
        for (int star : new int[]{R.id.star2, R.id.star5}) {
            shadowOf(main).clickMenuItem(R.id.action_rate_app);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(star).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(-1, main.getSharedPreferences("COUNT_TO_SHOW", Context.MODE_PRIVATE).getInt("COUNT", 0));
        }
        assertEquals("market://details?id=com.solritix.guns.mods", shadowOf(main).getNextStartedActivity().getDataString());

        // no market app: the web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solritix.guns.mods"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // checkActivities(true) makes startActivity fail for intents nothing resolves. Only the
        // web intent is registered, so the market intent fails and the web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate_app);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.star5).performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Reads the chooser from the start queue and checks the plain-text ACTION_SEND intent wrapped
     * inside it.
     */
    private void assertSharedText() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Get new guns for Minecraft PE with the app «Guns Mods for Minecraft PE». "
                + "Download it: https://play.google.com/store/apps/details?id=com.solritix.guns.mods", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithStoragePermissionOpensTheChooser() {
        // With the permission already granted, the first started activity is the chooser, with no
        // permission request before it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.action_share);
        assertSharedText();
    }

    @Test
    public void shareWithoutPermissionAsksAndSharesOnlyOnceGranted() {
        shadowOf(main).clickMenuItem(R.id.action_share);
        // Robolectric records the permission request as a started activity with this action, under
        // request code 200.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;

        // Denial gives a toast and starts nothing; the later grant for the same code 200 shares
        // the text.
        main.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertSharedText();
    }
}

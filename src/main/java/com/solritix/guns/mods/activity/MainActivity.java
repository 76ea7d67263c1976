/*
 * Sets up the main screen. It shows a banner ad whose opens and clicks are counted, plus two
 * tabbed pages of ModsMapsFragment that differ only in their "name" argument, and it schedules a
 * daily notification alarm. Each ad, screen-visit and menu event bumps a counter in the "Metrica"
 * SharedPreferences and reports the new value to both Yandex Metrica and Firebase Analytics.
 * Sharing goes through getPermission, which stores a callback in sharingListener. The callback
 * runs at once when storage access is already granted or not needed, or later from
 * onRequestPermissionsResult under request code 200. A static flag lets other code ask for the
 * pages to be rebuilt the next time this activity resumes.
 */
package com.solritix.guns.mods.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.fragments.ModsMapsFragment;
import com.solritix.guns.mods.items.MoreLinkItem;
import com.solritix.guns.mods.receivers.NotificationReceiver;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept so the ad listener set in onCreate and the load request act on the same banner view.
     */
    private AdView mAdBanner;

    /**
     * Passed as a whole to the permission request in getPermis, so the result arrays list READ
     * before WRITE.
     */
    public String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static, so it outlives this activity instance; it is set only when the launching intent
     * carries an "args" bundle and is otherwise left as it was.
     */
    public static ArrayList<MoreLinkItem> appLinksForAds;
    /**
     * Checked and cleared in onResume, so one true value triggers exactly one page refresh.
     */
    public static boolean vpIsUpdate;

    /**
     * Callback used to run the share action once storage permission is settled, either directly or
     * from the permission result.
     */
    public interface sharingInterfaceListener {
        void onClickShare(Context context);
    }

    /**
     * Holds the latest share callback between getPermission and onRequestPermissionsResult; each
     * call replaces it.
     */
    sharingInterfaceListener sharingListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mAdBanner = findViewById(R.id.adView);
        mAdBanner.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // The counter is written with apply() and then read straight back; apply updates
                // the in-memory values at once, so the reads below see the new count. For example,
                // a stored 2 becomes 3 and the second event is named "BannerMainOpen3".
                SharedPreferences pref = getSharedPreferences("Metrica", MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("BannerMainOpen", pref.getInt("BannerMainOpen", 0) + 1);
                ed.apply();

                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("BannerMainOpen", pref.getInt("BannerMainOpen", 0));
                YandexMetrica.reportEvent("OpenAds", eventAttributes);
                YandexMetrica.reportEvent("BannerMainOpen" + pref.getInt("BannerMainOpen", 0));

                Bundle params = new Bundle();
                params.putInt("count", pref.getInt("BannerMainOpen", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("BannerMainOpen", params);
                mFirebaseAnalytics.logEvent("BannerMainOpen" + pref.getInt("BannerMainOpen", 0), params);

                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                // Same counting scheme as onAdOpened, under the "BannerMainClick" key.
                SharedPreferences pref = getSharedPreferences("Metrica", MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("BannerMainClick", pref.getInt("BannerMainClick", 0) + 1);
                ed.apply();

                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("BannerMainClick", pref.getInt("BannerMainClick", 0));
                YandexMetrica.reportEvent("ClickAds", eventAttributes);
                YandexMetrica.reportEvent("BannerMainClick" + pref.getInt("BannerMainClick", 0));

                Bundle params = new Bundle();
                params.putInt("count", pref.getInt("BannerMainClick", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                mFirebaseAnalytics.logEvent("BannerMainClick", params);
                mFirebaseAnalytics.logEvent("BannerMainClick" + pref.getInt("BannerMainClick", 0), params);

                super.onAdClicked();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()//добавление значений, если нужно
                .build();
        mAdBanner.loadAd(adRequest);

        ViewPager mViewPager = findViewById(R.id.viewpager);
        // The adapter must be attached before setupWithViewPager below, because the tabs take
        // their titles from it.
        setupFragmentsInVP(mViewPager);

        TabLayout mTabLayout = findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar mToolActionBar = getSupportActionBar();
        if (mToolActionBar != null) {
            mToolActionBar.setDisplayShowTitleEnabled(false);
        }

        // Runs on every onCreate; the alarm set there replaces any earlier one, so repeated
        // launches do not stack alarms.
        runNotify();

        // Reads the ad link list handed over by the launching screen, if any.
        Bundle args = getIntent().getBundleExtra("args");
        if (args != null) {
            appLinksForAds = args.getParcelableArrayList("appLinksForAds");
        }
    }

    /**
     * Counts visits to this screen. It is called from onResume, so returning from another activity
     * counts as a new visit too.
     */
    private void metrica() {

        SharedPreferences pref = getSharedPreferences("Metrica", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("openMainMenu", pref.getInt("openMainMenu", 0) + 1);
        ed.apply();

        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("openMainMenu", pref.getInt("openMainMenu", 0));
        YandexMetrica.reportEvent("OpenActivity", eventAttributes);
        YandexMetrica.reportEvent("openMainMenu" + pref.getInt("openMainMenu", 0));

        Bundle params = new Bundle();
        params.putInt("count", pref.getInt("openMainMenu", 0));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("openMainMenu", params);
        mFirebaseAnalytics.logEvent("openMainMenu" + pref.getInt("openMainMenu", 0), params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The rate choice returns true here; the share choice has no return of its own and falls
        // through to the superclass call at the end.
        if (id == R.id.action_rate_app) {
            final SharedPreferences mSettings = getSharedPreferences("COUNT_TO_SHOW", MODE_PRIVATE);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            View mView = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);

            // Index 4 is the fifth star; it alone opens the store page, while stars 1 to 4 only
            // close the dialog.
            final ImageView[] starsArray ={
                    mView.findViewById(R.id.star1),
                    mView.findViewById(R.id.star2),
                    mView.findViewById(R.id.star3),
                    mView.findViewById(R.id.star4),
                    mView.findViewById(R.id.star5)
            };

            for (int i = 0; i < starsArray.length; i++) {
                if (i != 4) {
                    starsArray[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dialogRateApp is a field read when the star is tapped, after
                            // create() below has assigned it, so the listener can be set up before
                            // the dialog exists.
                            dialogRateApp.dismiss();
                            SharedPreferences.Editor editor = mSettings.edit();
                            // Every star, whichever is tapped, writes -1 under "COUNT" in the
                            // "COUNT_TO_SHOW" preferences.
                            editor.putInt("COUNT", -1);
                            editor.apply();
                        }
                    });
                } else {
                    starsArray[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putInt("COUNT", -1);
                            editor.apply();

                            // Tries the store app's URI scheme first; if no activity handles it,
                            // the catch opens the same listing over HTTP in a browser.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            dialogRateApp.dismiss();
                        }
                    });
                }
            }

            builder.setView(mView);
            // Assigned before show() so the star listeners above find a non-null dialog.
            dialogRateApp = builder.create();

            dialogRateApp.show();
            return true;

        } else if (id == R.id.action_share) {
            try {
                // The share callback either runs inside this call or is deferred until the user
                // answers the permission prompt.
                getPermission(new sharingInterfaceListener() {
                    @Override
                    public void onClickShare(Context context) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The text joins the first description, the app name in guillemets, the
                        // second description and the package name, in that order.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share_description1) + "«" + context.getResources().getString(R.string.app_name) + "». " + getString(R.string.app_share_description2) + context.getPackageName());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                    }
                });
            } catch (ActivityNotFoundException ignored) {
            }
        }

        return super.onOptionsItemSelected(item);
    }

    AlertDialog dialogRateApp;

    /**
     * Stores the notification texts for the receiver to read, then arms a daily RTC_WAKEUP alarm
     * that broadcasts to NotificationReceiver.
     */
    private void runNotify() {
        SharedPreferences preferences = getSharedPreferences("myNotify", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("title_notify", getResources().getString(R.string.notification_body_text));
        ed.putString("description_notify", getResources().getString(R.string.notification_head_text));
        ed.apply();

        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Picks the next 19:00. At 20:30 the time has passed, so the alarm moves to 19:00 the next
        // day; at 10:00 it stays at 19:00 the same day.
        if (now.after(cal)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent1 = new Intent(MainActivity.this, NotificationReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent for this
        // receiver before a new one is created, so only one alarm stays live.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                MainActivity.this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in getPermis.
            case 200:
                try {
                    // An interrupted request returns empty arrays; this guard keeps
                    // grantResults[0] from being read out of bounds.
                    if (permissions.length != 0) {
                        // Only the first result is read, which is the first entry of
                        // PERMISSIONS_STORAGE.
                        boolean writeExternalAccepted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                        if (writeExternalAccepted) {
                            if (sharingListener != null) {
                                sharingListener.onClickShare(this);
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Resources.NotFoundException ignored){

                }
        }
    }

    /**
     * Holds a fixed, ordered list of fragments with their tab titles; positions index both lists
     * in step.
     */
    static class MyCustomVPAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mStrText = new ArrayList<>();

        public MyCustomVPAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mStrText.get(position);
        }

        /**
         * Fragment and title are appended together so the two lists stay the same length.
         */
        public void addNewFrag(Fragment fragment, String title) {
            mFragments.add(fragment);
            mStrText.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * Returning POSITION_NONE makes the ViewPager drop and re-add these pages when
         * notifyDataSetChanged is called, which rebuilds their views; other fragment types keep
         * their place.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            if (object instanceof ModsMapsFragment) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }
    }

    private void setupFragmentsInVP(final ViewPager viewPager) {

        Fragment modsFragment = new ModsMapsFragment();
        Bundle modsBundle = new Bundle();
        // Both tabs use the same fragment class; the "name" argument alone sets what each page
        // shows.
        modsBundle.putString("name", "mapDetails2");
        modsFragment.setArguments(modsBundle);

        Fragment favoriteFragment = new ModsMapsFragment();
        Bundle favoriteBundle = new Bundle();
        favoriteBundle.putString("name", "favorite");
        favoriteFragment.setArguments(favoriteBundle);

        MyCustomVPAdapter viewPagerAdapter = new MyCustomVPAdapter(getSupportFragmentManager());
        viewPagerAdapter.addNewFrag(modsFragment, getString(R.string.tab_name_mods));
        viewPagerAdapter.addNewFrag(favoriteFragment, getString(R.string.tab_name_favorite));

        viewPager.setAdapter(viewPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts the visit first, then refreshes pages only if the flag was raised while this
        // activity was away.
        metrica();
        if (vpIsUpdate) {
            vpIsUpdate = false;
            updateFragmentsInVPAdapter();
        }
    }

    /**
     * Stores the callback first so onRequestPermissionsResult can still reach it if a prompt is
     * shown.
     */
    public void getPermission(sharingInterfaceListener sharingListener) {
        this.sharingListener = sharingListener;
        // At API 22 and below, permissions are granted at install time, so the share runs at once.
        if (!sdkVerHigh22()) {
            this.sharingListener.onClickShare(this);
        } else {
            // When permission is missing, getPermis starts the request and returns false; the
            // share then waits for the result callback.
            if (getPermis(this)) {
                this.sharingListener.onClickShare(this);
            }
        }
    }

    public boolean sdkVerHigh22() {
        return Build.VERSION.SDK_INT > 22;
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE only; when it is missing, it requests both storage permissions
     * under code 200.
     */
    public boolean getPermis(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // У вас нет разрешения, запросите его.
            ActivityCompat.requestPermissions(activity,
                    PERMISSIONS_STORAGE,
                    200
            );
            return false;
        }
    }

    /**
     * Looks the pager up again instead of keeping a field, and relies on its adapter having been
     * set in onCreate; the getItemPosition override decides which pages get rebuilt.
     */
    public void updateFragmentsInVPAdapter() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.getAdapter().notifyDataSetChanged();
    }
}

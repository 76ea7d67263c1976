/*
 * Shows the detail screen for one map or mod item, which arrives as a Parcelable inside a bundle
 * extra. The item fills an image slider with server URLs, the title and description, a download
 * list and a favourite button backed by DBReader. A banner ad and the screen's resume are counted
 * in SharedPreferences and reported to Yandex Metrica and Firebase Analytics. The item must be
 * read before sliderSetup and the text setup run, because both read it. replaceFavorite is set by
 * the favourite button and read on back or up navigation to tell MainActivity to refresh.
 */
package com.solritix.guns.mods.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solritix.guns.mods.R;
import com.solritix.guns.mods.adapter.LoadingAdapter;
import com.solritix.guns.mods.ads.AdmobAdsHelper;
import com.solritix.guns.mods.dataBase.DBReader;
import com.solritix.guns.mods.items.MapItem;
import com.solritix.guns.mods.items.MoreLinkItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smarteist.autoimageslider.SliderLayout;
import com.smarteist.autoimageslider.SliderView;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModOrMapDetailActivity extends AppCompatActivity {
    public static final String EXTRA_MAP_DETAIL = "details_map_mod";
    /**
     * Called when storage permission request 200 is granted; it must be assigned before that
     * result arrives, since onRequestPermissionsResult calls it without a null check.
     */
    public PermissionListener permissionListener;
    MapItem mapsAndMod;
    SliderLayout sliderLayout;
    /**
     * Shared by the first-run dialog and the instruction button; each close button dismisses
     * whatever dialog this field holds at the time of the click.
     */
    AlertDialog instructionDialog;
    AlertDialog rateAppDialog;
    FloatingActionButton favoriteImage;
    /**
     * Flipped on every favourite tap, not set once, so an even number of taps leaves it false and
     * MainActivity is not flagged for refresh.
     */
    boolean replaceFavorite = false;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_or_map_detail);

        adView = findViewById(R.id.adView);
        // Both callbacks follow one pattern: add one to a persistent counter in the "Metrica"
        // prefs, then report the new total both as an attribute and as part of the event name, so
        // the third open sends "BannerDetailOpen3".
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                SharedPreferences mSettings = getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("BannerDetailOpen", mSettings.getInt("BannerDetailOpen", 0) + 1);
                editor.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                // Reading right after apply() returns the incremented value, because apply()
                // updates the in-memory preferences at once and writes to disk later.
                eventAttributes.put("BannerDetailOpen", mSettings.getInt("BannerDetailOpen", 0));
                YandexMetrica.reportEvent("OpenAds", eventAttributes);
                YandexMetrica.reportEvent("BannerDetailOpen" + mSettings.getInt("BannerDetailOpen", 0));
                Bundle bundle = new Bundle();
                bundle.putInt("count", mSettings.getInt("BannerDetailOpen", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ModOrMapDetailActivity.this);
                mFirebaseAnalytics.logEvent("BannerDetailOpen", bundle);
                mFirebaseAnalytics.logEvent("BannerDetailOpen" + mSettings.getInt("BannerDetailOpen", 0), bundle);
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                SharedPreferences mSettings = getSharedPreferences("Metrica", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("BannerDetailClick", mSettings.getInt("BannerDetailClick", 0) + 1);
                editor.apply();
                Map<String, Object> eventAttributes = new HashMap<>();
                eventAttributes.put("BannerDetailClick", mSettings.getInt("BannerDetailClick", 0));
                YandexMetrica.reportEvent("ClickAds", eventAttributes);
                YandexMetrica.reportEvent("BannerDetailClick" + mSettings.getInt("BannerDetailClick", 0));
                Bundle bundle = new Bundle();
                bundle.putInt("count", mSettings.getInt("BannerDetailClick", 0));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ModOrMapDetailActivity.this);
                mFirebaseAnalytics.logEvent("BannerDetailClick", bundle);
                mFirebaseAnalytics.logEvent("BannerDetailClick" + mSettings.getInt("BannerDetailClick", 0), bundle);
                super.onAdClicked();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Throws if the intent lacks the bundle extra. Every later step that touches mapsAndMod
        // depends on this line running first.
        mapsAndMod = getIntent().getBundleExtra(EXTRA_MAP_DETAIL).getParcelable(EXTRA_MAP_DETAIL);
        sliderSetup();
        setUpAdsButton();
        createInstructionDialog();
        // Builds a fresh dialog on each tap and stores it in instructionDialog, so the close
        // button inside it dismisses the dialog just shown rather than an older one.
        findViewById(R.id.imageInstruction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ModOrMapDetailActivity.this, R.style.PauseDialog);
                View viewInstruction = getLayoutInflater().inflate(R.layout.dialog_instruction, null);
                viewInstruction.findViewById(R.id.imageCloseDialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instructionDialog.dismiss();
                    }
                });
                builder.setView(viewInstruction);
                instructionDialog = builder.create();
                instructionDialog.show();
            }
        });
        TextView titleName = findViewById(R.id.textNamePack);
        titleName.setText(mapsAndMod.getTitleName());
        TextView textDescription = findViewById(R.id.textDescriptionLoad);
        textDescription.setText(mapsAndMod.getTextDescription());
        // List of downloadable files for this item
        RecyclerView recyclerView = findViewById(R.id.downloads_list);
        // The adapter receives the whole item and builds its rows from it.
        LoadingAdapter loadingAdapter = new LoadingAdapter(this, mapsAndMod);
        recyclerView.setAdapter(loadingAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        favoriteImage = findViewById(R.id.floatingActionButton);
        final DBReader dbReader = new DBReader(this);
        // The favourite state is a membership test of this item's id in the stored id array; the
        // heart only turns red when the id is found.
        List<String> favorites = Arrays.asList(dbReader.viewFavoriteModsAndMaps());
        if (favorites.contains(mapsAndMod.getId())) {
            favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.heart_red));
        }
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFavorite = !replaceFavorite;
                // Re-reads the database on each tap instead of trusting the icon, so the add or
                // delete always matches what is stored.
                List<String> favorites = Arrays.asList(dbReader.viewFavoriteModsAndMaps());
                if (favorites.contains(mapsAndMod.getId())) {
                    dbReader.deleteModsAndMaps(mapsAndMod.getId());
                    favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.heart_for_floating_button));
                } else {
                    dbReader.addModsAndMaps(mapsAndMod.getId());
                    favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.heart_red));
                }
            }
        });
    }

    /**
     * Counts detail-screen views with the same increment-then-report pattern as the banner
     * callbacks, so the fifth view sends "openDetail5".
     */
    private void metrica() {
        SharedPreferences mSettings = getSharedPreferences("Metrica", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("openDetail", mSettings.getInt("openDetail", 0) + 1);
        editor.apply();
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("openDetail", mSettings.getInt("openDetail", 0));
        YandexMetrica.reportEvent("OpenActivity", eventAttributes);
        YandexMetrica.reportEvent("openDetail" + mSettings.getInt("openDetail", 0));
        Bundle bundle = new Bundle();
        bundle.putInt("count", mSettings.getInt("openDetail", 0));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("openDetail", bundle);
        mFirebaseAnalytics.logEvent("openDetail" + mSettings.getInt("openDetail", 0), bundle);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including returns from other screens, so the counter counts
        // foreground entries, not item openings.
        metrica();
        super.onResume();
    }

    private void setUpAdsButton() {
        LinearLayout parentLayout = findViewById(R.id.btnAds);
        // The promo list is a static field on MainActivity; when it is null the button is hidden.
        if (MainActivity.appLinksForAds != null) {
            final ArrayList<MoreLinkItem> links = MainActivity.appLinksForAds;
            TextView textButton = findViewById(R.id.tvAds);
            // Picks one promoted app at random on each creation; nextInt requires at least one
            // entry, so the list must not be empty.
            int position = new Random().nextInt(links.size());
            textButton.setText(links.get(position).getText());
            final String appName = links.get(position).getLink();
            // The button is hidden if the random pick is this app's own package, instead of
            // drawing again.
            if (!appName.equals(getPackageName())) {
                parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tries the Play Store app through the market scheme first and falls
                            // back to the web page when no activity handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                        }
                    }
                });
            } else parentLayout.setVisibility(View.GONE);
        } else parentLayout.setVisibility(View.GONE);
    }

    public void createInstructionDialog() {
        SharedPreferences mSettings = getSharedPreferences("COUNT_INSTRUCTION", MODE_PRIVATE);
        // A stored 0 (the default) means first run; the dialog is shown and COUNT is set to -1, so
        // later calls skip it.
        if (mSettings.getInt("COUNT", 0) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PauseDialog);
            View viewInstruction = getLayoutInflater().inflate(R.layout.dialog_instruction, null);
            viewInstruction.findViewById(R.id.imageCloseDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instructionDialog.dismiss();
                }
            });
            builder.setView(viewInstruction);
            instructionDialog = builder.create();
            instructionDialog.show();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("COUNT", -1);
            editor.apply();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void createRateAppDialog() {
        // COUNT doubles as a countdown: 0 shows the dialog, a positive value is lowered by one per
        // call, and -1 (stored after any star tap) disables it for good. With 2 stored, calls go 2
        // to 1, 1 to 0, and the third call shows the dialog.
        final SharedPreferences mSettings = getSharedPreferences("COUNT_TO_SHOW", MODE_PRIVATE);
        int counter = mSettings.getInt("COUNT", 0);
        if (counter == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View viewRateApp = getLayoutInflater().inflate(R.layout.dialog_rate_app, null);
            ImageView[] imageViews = {viewRateApp.findViewById(R.id.star1), viewRateApp.findViewById(R.id.star2),
                    viewRateApp.findViewById(R.id.star3), viewRateApp.findViewById(R.id.star4), viewRateApp.findViewById(R.id.star5)};
            for (int i = 0; i < imageViews.length; i++) {
                // Stars one to four only dismiss the dialog; only the fifth star (index 4) opens
                // the store listing. Each star still marks the prompt as done.
                if (i != 4) {
                    imageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rateAppDialog.dismiss();
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putInt("COUNT", -1);
                            editor.apply();
                        }
                    });
                } else
                    imageViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putInt("COUNT", -1);
                            editor.apply();
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // These flags open the store in a separate task and keep it off the
                            // back stack, so returning leaves the user on this screen.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            rateAppDialog.dismiss();
                        }
                    });
            }
            builder.setView(viewRateApp);
            rateAppDialog = builder.create();
            rateAppDialog.show();
        } else if (counter > 0) {
            SharedPreferences.Editor editor = mSettings.edit();
            // Pre-decrement stores the lowered value, for example 3 becomes 2.
            editor.putInt("COUNT", --counter);
            editor.apply();
        }

    }

    public void sliderSetup() {
        sliderLayout = findViewById(R.id.imageSlider);
        sliderLayout.setIndicatorAnimation(SliderLayout.Animations.SCALE);
        sliderLayout.setScrollTimeInSec(2);
        final ArrayList<String> images = mapsAndMod.getImagesLinks();
        // An empty link list simply leaves the slider without pages.
        for (int i = 0; i < images.size(); i++) {
            final SliderView sliderView = new SliderView(this);
            sliderView.setImageUrl("http://" + getString(R.string.ip_server) + "/" + "ftp/addons/" + mapsAndMod.getId() + "/" + images.get(i));
            sliderView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            sliderLayout.addSliderView(sliderView);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the interstitial is requested, and the result is true to
        // report that up navigation was handled here.
        finish();
        AdmobAdsHelper.showInterstitial(this);
        // A static flag on MainActivity that is read there to reload its pages after favourites
        // changed.
        if (replaceFavorite) MainActivity.vpIsUpdate = true;
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same exit path as up navigation: close, then request an interstitial, then flag
        // MainActivity if favourites were toggled.
        super.onBackPressed();
        AdmobAdsHelper.showInterstitial(this);
        if (replaceFavorite) MainActivity.vpIsUpdate = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 200 is handled; any other code is ignored.
        switch (requestCode) {
            case 200:
                try {
                    // The arrays are empty when the request was interrupted, in which case nothing
                    // happens. Only the first permission's result is checked.
                    if (permissions.length != 0) {
                        boolean readExternalAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                        if (!readExternalAccepted) {
                            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Permission granted: notify the registered listener
                        permissionListener.permissionResPositive();
                    }
                    break;
                } catch (Resources.NotFoundException e) {
                }
                break;
        }
    }

    /**
     * Implemented by whatever started the permission request, so it can continue its work once
     * access is granted.
     */
    public interface PermissionListener {
        void permissionResPositive();
    }
}

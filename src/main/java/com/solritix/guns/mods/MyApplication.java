/*
 * Starts the Yandex Metrica analytics client when the app process is created, using the API key
 * from resources, and turns on automatic activity tracking so screen events are reported without
 * per-activity code.
 */
package com.solritix.guns.mods;

import androidx.multidex.MultiDexApplication;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        final YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getString(R.string.id_app_metrica)).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
    }
}

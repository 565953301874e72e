/*
 * Builds the process-wide services before any activity, receiver or worker runs. The static
 * helpers get the application context and the app engine is initialised. The engine and a logging
 * analytics sink are then registered with the Injector, so later code can inject them by
 * interface.
 */
package com.zalnovio.app;

import android.app.Application;

import androidx.work.Configuration;

import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;

/** Creates the program's services once, for activities, receivers and workers alike. */
public class ZalnovioApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        // PreferencesWrapper and DeviceSettings keep null static state until these calls run.
        Utils.init(this);
        PreferencesWrapper.init(this);
        DeviceSettings.init(this);
        AppEngine engine = AppEngine.getInstance();
        engine.init(this);
        Injector injector = Injector.getInstance();
        injector.register(IAppData.class, engine);
        injector.register(ILocalization.class, engine);
        injector.register(IServiceMap.class, engine);
        injector.register(INavigationProvider.class, engine);
        // Each record is logged as its toString line under the tag Analytics.
        injector.register(IAnalytics.class, record -> Utils.Log.i("Analytics", record.toString()));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}

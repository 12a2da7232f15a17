/*
 * Installs multidex support first, then in onCreate keeps the resources and application context in
 * static fields and touches the data and state store holders around a call to
 * AppInitializer.initialize.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    private RefWatcher refWatcher;

    /**
     * Implement attachBaseContext so we can get the multidex initialized.
     *
     * @see android.app.Application#attachBaseContext(Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are available before onCreate loads
        // other classes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        appContext = getApplicationContext();

        // Initialize the different elements
        AppDataStore dataStore1 = AppDataStore.Holder.INSTANCE;
        AppDataStore dataStore2 = AppDataStore.Holder.INSTANCE;
        AppDataStore dataStore3 = AppDataStore.Holder.INSTANCE;
        AppDataStore dataStore4 = AppDataStore.Holder.INSTANCE;
        AppInitializer.initialize(this);
        AppStateStore stateStore1 = AppStateStore.Holder.INSTANCE;
        AppStateStore stateStore2 = AppStateStore.Holder.INSTANCE;
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() { return appContext; }

}

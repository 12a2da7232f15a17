/*
 * Sets up the shared Robolectric state that the audio-screen tests run in. connectServices builds
 * one AudioCacheService and one AudioService and registers every intent they are bound by, so the
 * shadow application returns their binders. It also makes AsyncTasks run inline and records each
 * MediaPlayer source. open calls it, taps the launcher, builds the screen and then drains the
 * start queue with runStartedServices. The static fields outlive a single test, so connectServices
 * clears bindIntents and playedSources before refilling them.
 */
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the audio screens' tests share: the screens' bindings of AudioService and AudioCacheService
 * reach real service instances, the services the app starts are run, AsyncTasks run in turn, and
 * a screen opens from the launcher. Players play every source for a minute; playedSources lists
 * what they were given.
 */
final class AudioScreenTestSupport {

    static final String P = "com.mivorio.dev640835.app669193.";
    static final List<DataSource> playedSources = new ArrayList<>();
    /**
     * Bind intents are kept as FilterComparison keys, which compare action, data, type, component
     * and categories but not extras. runStartedServices can then tell a bind's intent from a real
     * start.
     */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    static AudioCacheService cacheService;
    static AudioService audioService;

    private AudioScreenTestSupport() { }

    /** Creates the two services and connects every bind of them to these instances. */
    static void connectServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first so that bind intents registered by an earlier test don't cause this test's
        // starts to be skipped.
        bindIntents.clear();
        // The cache service is reached by two different intents, a plain component intent and the
        // START action, so both are mapped to the same instance.
        cacheService = connect(AudioCacheService.class, new Intent(app, AudioCacheService.class),
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        audioService = connect(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        // A direct executor runs each AsyncTask on the calling thread when it is executed, so its
        // work is done before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        playedSources.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playedSources.add(source);
            // The second argument is the preparation delay: 0 lets an asynchronous prepare finish
            // as soon as the main looper is idled.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    /**
     * Builds and creates one service. It then maps each intent's shadow bind to that instance's
     * onBind binder, so a bindService from the app with a matching intent reaches this same
     * object.
     */
    private static <T extends Service> T connect(Class<T> type, Intent... intents) {
        T service = Robolectric.buildService(type).create().get();
        for (Intent intent : intents) {
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(service, type), service.onBind(intent));
        }
        return service;
    }

    /** Connects the services, taps the launcher entry of that title and starts the screen it opens. */
    static <T extends Activity> T open(Class<T> type, int titleResId) throws Exception {
        connectServices();
        Intent intent = LauncherActivityTest.tap(titleResId);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Setup has run onCreate, onStart and onResume, so any services the screen started there
        // are waiting in the queue now.
        runStartedServices();
        return controller.get();
    }

    /**
     * Hands each intent the app started to its service, the connected ones or a new one of its
     * class, until none is left, and lets the main looper run what they posted. Binds are not
     * starts: their intents are skipped.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected, so it is reached by reflection. Any started service other
        // than the two connected ones is run through it as an IntentService.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        ShadowLooper.idleMainLooper();
        // The main looper is idled after every intent. A service that starts another while
        // handling one therefore has that intent picked up in the same loop, which ends only when
        // the shadow's started-service queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            } else if (type == AudioService.class) {
                // Each start is delivered with flags 0 and startId 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                handle.invoke(Robolectric.buildService(type.asSubclass(Service.class)).create().get(), intent);
            }
        }
    }
}

package com.dev.app.georg.alrassi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for screen tests: Robolectric starts no service by itself, so this runs every
 * intent the app starts or binds, one instance a service, as the device would.
 */
class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** The previous test's services: stopped, so their receivers hear no later test. */
    private static Map<Class<?>, Service> previous = new HashMap<>();
    /** The actions of the intents the app started, in order. */
    final List<String> started = new ArrayList<>();

    ScreenHost() {
        for (Service service : previous.values()) service.onDestroy();
        previous = running;
        Audio472679_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(SetRingtoneService.SHARED_CACHE, null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dev.app.georg.alrassi.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        AudioService service = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // The device's part: every track plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        T service = (T) running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return service;
    }

    /** Runs what the app started until nothing is left, for at most a few seconds of work. */
    void settle() throws InterruptedException {
        ShadowApplication shadowApp = shadowOf(app);
        for (int quiet = 0, round = 0; quiet < 15 && round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(30);
                continue;
            }
            quiet = 0;
            started.add(intent.getAction());
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, round);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Settles until the condition holds: for work on other threads, such as an AsyncTask, that settle() may not wait for. */
    void settleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
    }

    /** Lets the given time pass on the main looper, as playback does. */
    void play(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}

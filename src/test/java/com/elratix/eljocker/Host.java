package com.elratix.eljocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts (an
 * IntentService's work runs at once, on the calling thread), keeps one instance of each, hands
 * bound clients AudioService's binder, and lets MediaPlayer play any source.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    public Host() {
        forgetLocalBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type,
                t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Delivers every intent started so far, and the broadcasts they send, until all is quiet. */
    public void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                if (service instanceof IntentService) {
                    Method work = service.getClass().getDeclaredMethod("onHandleIntent",
                            Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The support library keeps one LocalBroadcastManager per process, which outlives Robolectric's
     * reset between tests; a new one keeps receivers of earlier tests' screens from answering.
     */
    private static void forgetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.mivorio.dev628657.app616871;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the app's services under Robolectric, which only records them:
 * creates the bound services and hands their binder to bindService, delivers each started
 * intent to its service (creating it first), and destroys a service that called stopSelf(), or
 * stopSelf(id) for its last start, or a bound service never started once its last client unbinds,
 * as Android does. Plays any media source, as a device would.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private final Class<?>[] bound = {AudioService.class, AudioCacheService.class};
    /** Robolectric also records these bind intents as starts; Android only binds them. */
    private final java.util.List<Intent> bindOnly = new java.util.ArrayList<>();
    /** Bound services that had a client. */
    private final java.util.Set<Class<?>> hadClient = new java.util.HashSet<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindOnly.add(bindable(AudioService.class, "com.mivorio.dev628657.app616871.audio.action.START"));
        bindable(AudioService.class, AudioService.ACTION_PLAY);
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /** Robolectric hands a binder to bindService by the intent's action and component. */
    private Intent bindable(Class<?> cls, String action) {
        ComponentName name = new ComponentName(app, cls);
        IBinder binder = controller(cls).get().onBind(new Intent());
        Intent intent = new Intent(action).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        return intent;
    }

    /** Whether a connection is bound to the service (one not yet connected counts too). */
    private boolean hasClient(Class<?> cls) {
        Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(ShadowContextWrapper.class, "getShadowInstrumentation"), "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            Object data = connected.get(connection);
            if (data == null || ReflectionHelpers.<ComponentName>getField(data, "componentNameForBindService").getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> cls) {
        return running.computeIfAbsent(cls, c -> Robolectric.buildService((Class<? extends Service>) c).create());
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        return (S) controller(cls).get();
    }

    /** Runs started services and the main looper until the condition holds or time runs out. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            stopFinished();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    private void deliverStarts() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindOnly.stream().anyMatch(intent::filterEquals)) continue;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            lastStartId.put(cls, ++startId);
            controller(cls).get().onStartCommand(intent, 0, startId);
        }
    }

    private void stopFinished() {
        running.entrySet().removeIf(entry -> {
            Class<?> cls = entry.getKey();
            if (java.util.Arrays.asList(bound).contains(cls)) {
                if (lastStartId.containsKey(cls)) return false;
                if (hasClient(cls)) {
                    hadClient.add(cls);
                    return false;
                }
                if (!hadClient.remove(cls)) return false;
                entry.getValue().destroy();
                return true;
            }
            ShadowService shadow = shadowOf(entry.getValue().get());
            // stopSelf() leaves no id and stops at once. Each call is taken once, so the flags are cleared.
            boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartId.get(cls)));
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            if (stopped) entry.getValue().destroy();
            return stopped;
        });
    }
}

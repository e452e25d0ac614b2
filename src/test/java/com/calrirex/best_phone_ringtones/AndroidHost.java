package com.calrirex.best_phone_ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part that Robolectric leaves out: intents that the app starts reach one real
 * instance of their service, created on first use, and bindService reaches the same instance.
 * Services are not stopped until close(), as Robolectric only records stopSelf.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Every intent handed to a service, in order.
     */
    final List<Intent> delivered = Collections.synchronizedList(new ArrayList<Intent>());
    private int startId;

    AndroidHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.setupService(type);
            services.put(type, service);
            if (service instanceof AudioCacheService) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
            }
        }
        return type.cast(service);
    }

    /**
     * Runs the main looper and hands each started intent to its service until the condition holds.
     */
    void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // time passes as it does on a device, so that timestamps taken in turn differ
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
                // Robolectric lists a bindService among the started services too; the app starts
                // none without an action
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    continue;
                }
                this.delivered.add(intent);
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if (!delivered && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The texts of the rows that the player screen shows.
     */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        synchronized (intents) {
            for (Intent intent : intents) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /**
     * Destroys the services and clears what the app keeps in statics, which outlive a test here.
     */
    void close() throws ReflectiveOperationException {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        for (Object[] field : new Object[][] { { LocalBroadcastManager.class, "mInstance" }, { AudioCacheService.class, "cacheMaps" } }) {
            Field declared = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            declared.setAccessible(true);
            declared.set(null, null);
        }
    }
}

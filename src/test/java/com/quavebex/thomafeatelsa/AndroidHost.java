package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for the example and the tests: it runs the services that the app starts and
 * hands on the local broadcasts.
 */
final class AndroidHost {

    /**
     * Runs everything queued on the main looper, including local broadcasts and AsyncTask results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers what is pending, then runs each IntentService the app started as Android does
     * (create, onHandleIntent, destroy), until none is left.
     */
    static void runStartedServices() throws Exception {
        // onHandleIntent is protected and IntentService offers no public way to run it, so it is
        // called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        idle();
        // Idling after each service delivers its broadcasts and lets it start further services,
        // which the loop then picks up; it ends only when no service is left.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            // Every started service must be an IntentService; asSubclass throws ClassCastException
            // for any other.
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(type, intent).create();
            handle.invoke(controller.get(), intent);
            controller.destroy();
        }
    }

    /**
     * Registers a receiver for the given actions and returns the list it fills.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent carrying a category the filter lacks is not delivered, so broadcasts sent with
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filled on the main looper, so a broadcast shows up only after idle() or
                // runStartedServices().
                received.add(intent);
            }
        }, filter);
        return received;
    }
}

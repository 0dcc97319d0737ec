/*
 * Runs the whole app against two hfa11 modules and prints each new screen text. The one polling
 * loop both prints and decides when to stop. It stops after an upgrade has been seen and every
 * upgrading row has ended, or when the time limit runs out.
 */
package com.alreno.upgrade;

import android.net.NetworkInfo;

import hfa11.Hfa11Modules;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here, with two modules of the device stand-in: one at
 * the latest version and one below it. Prints the screen each time it changes, and ends once the
 * upgrade has ended or after -Dseconds (default 120). Wi-Fi counts as connected; -Dwifi=off plays
 * it disconnected. Not part of the default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Long.getLong reads a system property and falls back to 120 when it is missing or not a
        // number.
        long seconds = Long.getLong("seconds", 120);
        // The broadcastIp property sets the address the discovery listener binds to.
        // try-with-resources closes the listener and every module web server, even when the run
        // throws.
        try (Hfa11Modules modules = new Hfa11Modules(System.getProperty("com.alreno.upgrade.broadcastIp"))) {
            modules.start("127.0.0.2", "ACCF23000002", "V1.0.5");
            modules.start("127.0.0.3", "ACCF23000003", "V1.0.3");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The connectivity broadcast that Android delivers when the receiver registers
            Screen.setWifi(activity, "off".equals(System.getProperty("wifi"))
                    ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
            // One-element arrays work as mutable holders, because the lambda can only capture
            // effectively final locals.
            String[] shown = {""};
            boolean[] upgradeSeen = {false};
            Screen.waitFor(() -> {
                String screen = Screen.text(activity);
                if (!screen.equals(shown[0])) {
                    System.out.println(screen);
                    shown[0] = screen;
                }
                List<String> upgrading = Screen.rows(activity, R.id.recyclerView_upgrading);
                // The flag latches once the upgrading list has held a row. Without it, the empty
                // list at startup would pass allMatch and end the run at once.
                upgradeSeen[0] |= !upgrading.isEmpty();
                // allMatch is true for an empty list. The run therefore ends either when every
                // remaining row shows Retry, meaning failed, or when the rows have left the list
                // after success.
                return upgradeSeen[0] && upgrading.stream().allMatch(row -> row.endsWith(activity.getString(R.string.retry)));
            }, seconds * 1000);
            controller.pause().stop().destroy();
        }
    }
}

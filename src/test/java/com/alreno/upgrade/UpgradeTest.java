/*
 * Runs the app's discovery, version reads and upgrades against the hfa11 modules over loopback,
 * and checks the result through the screen text and the adapters' device lists. Each test that
 * calls launch creates a fresh modules server and activity, and tearDown closes both. Waits poll
 * the main looper, because the results arrive from background threads.
 */
package com.alreno.upgrade;

import static com.alreno.upgrade.Screen.devices;
import static com.alreno.upgrade.Screen.rows;
import static com.alreno.upgrade.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alreno.upgrade.exception.UpgradeException;
import com.alreno.upgrade.net.FirmwareUpgrader;
import com.alreno.upgrade.net.LocalDeviceDiscovery;
import com.alreno.upgrade.net.UdpBroadcast;
import com.alreno.upgrade.pojo.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import hfa11.Hfa11Modules;
import hfa11.Hfa11Modules.Fault;
import hfa11.Hfa11Modules.Module;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Discovery, version reads, upgrades, retries and the offline sweep against the device stand-in
 * on loopback. Each test has its own module addresses, so an upgrade that a test leaves running
 * never reaches another test's modules.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Below this version a module goes to the upgrading list. At it, or above it as numbers, the
     * module goes to the latest list.
     */
    private static final String LATEST = "V1.0.5";
    private static final String BELOW = "V1.0.3";

    private Hfa11Modules modules;
    private ActivityController<MainActivity> controller;

    private MainActivity launch() throws Exception {
        // The discovery listener is bound before the activity starts, so the app's first broadcast
        // already gets answers.
        modules = new Hfa11Modules(System.getProperty("com.alreno.upgrade.broadcastIp"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Both fields can be null, because a test that never calls launch still runs tearDown.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (modules != null) {
            modules.close();
        }
    }

    private static boolean showsRows(MainActivity activity, int listId, String... rows) {
        // The match is exact and in order, so an extra or duplicated row fails it.
        return rows(activity, listId).equals(List.of(rows));
    }

    @Test
    public void findsModulesAndListsThemByVersion() throws Exception {
        MainActivity activity = launch();
        modules.start("127.0.0.2", "ACCF23000002", LATEST);
        // Compared part by part as numbers, 10 is above 5, so this module counts as latest.
        modules.start("127.0.0.3", "ACCF23000003", "V1.0.10"); // above V1.0.5 as numbers, not as text
        modules.start("127.0.0.4", "ACCF23000004", BELOW);
        modules.start("127.0.0.15", "ACCF23000015", "V1.0.08"); // a part with a leading zero is decimal

        assertTrue(waitFor(() -> rows(activity, R.id.recyclerView_latest).size() == 3
                && rows(activity, R.id.recyclerView_upgrading).size() == 1, 10000));
        // Modules reply in no fixed order, so rows are compared as sets.
        assertEquals(new TreeSet<>(List.of("ACCF23000002 | IP: 127.0.0.2 | App: V1.0.5",
                "ACCF23000003 | IP: 127.0.0.3 | App: V1.0.10", "ACCF23000015 | IP: 127.0.0.15 | App: V1.0.08")),
                new TreeSet<>(rows(activity, R.id.recyclerView_latest)));
        // Only the start is checked, because the state column keeps changing while the upgrade
        // runs.
        assertTrue(rows(activity, R.id.recyclerView_upgrading).get(0).startsWith("ACCF23000004 | IP: 127.0.0.4 | App: V1.0.3 | "));
    }

    @Test
    public void upgradesAModuleBelowTheLatestVersion() throws Exception {
        MainActivity activity = launch();
        Module module = modules.start("127.0.0.5", "ACCF23000005", BELOW);

        // States pass between polls, so every upgrading row ever seen is collected and then
        // checked for validating and success.
        Set<String> shown = new TreeSet<>();
        assertTrue(waitFor(() -> {
            shown.addAll(rows(activity, R.id.recyclerView_upgrading));
            return showsRows(activity, R.id.recyclerView_latest, "ACCF23000005 | IP: 127.0.0.5 | App: V1.0.5");
        }, 60000));
        assertTrue(shown.toString(), shown.contains("ACCF23000005 | IP: 127.0.0.5 | App: V1.0.3 | validating"));
        assertTrue(shown.toString(), shown.contains("ACCF23000005 | IP: 127.0.0.5 | App: V1.0.5 | success"));
        assertEquals(0, rows(activity, R.id.recyclerView_upgrading).size());
        // The module now reports the version written in the uploaded firmware.
        assertEquals(LATEST, module.getVersion());
    }

    @Test
    public void retryOnAFailedRowRunsTheUpgradeAgain() throws Exception {
        MainActivity activity = launch();
        Module module = modules.start("127.0.0.6", "ACCF23000006", BELOW);
        // The upload is answered with HTTP 500, which the row shows as fail(2001) with Retry.
        module.setFault(Fault.UPLOAD_HTTP_ERROR);

        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_upgrading,
                "ACCF23000006 | IP: 127.0.0.6 | App: V1.0.3 | fail(2001) | Retry"), 10000));
        module.setFault(Fault.NONE);
        // Screen.row binds a fresh holder for position 0, so its retry view has whatever click
        // handling the adapter sets when it binds.
        Screen.row(Screen.list(activity, R.id.recyclerView_upgrading), 0)
                .findViewById(R.id.textView_upgrade_again).performClick();

        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_upgrading,
                "ACCF23000006 | IP: 127.0.0.6 | App: V1.0.3 | validating"), 5000));
        assertEquals(LATEST, module.getVersion());
    }

    @Test
    public void dropsModulesNotSeenForThreeMinutesUnlessUpgrading() throws Exception {
        MainActivity activity = launch();
        Module latest = modules.start("127.0.0.7", "ACCF23000007", LATEST);
        Module upgrading = modules.start("127.0.0.8", "ACCF23000008", BELOW);
        assertTrue(waitFor(() -> devices(activity, R.id.recyclerView_latest).size() == 1
                && rows(activity, R.id.recyclerView_upgrading).equals(List.of("ACCF23000008 | IP: 127.0.0.8 | App: V1.0.3 | validating")), 10000));

        modules.stop(latest);
        modules.stop(upgrading);
        // Only runs the looper for 1.5 seconds, so that replies already in flight are handled
        // before the times are moved back.
        waitFor(() -> false, 1500); // replies already sent are handled
        // One second past three minutes. At now T the value is T − 181000 ms.
        long threeMinutesAgo = System.currentTimeMillis() - 3 * 60 * 1000 - 1000;
        devices(activity, R.id.recyclerView_latest).get(0).setLastFoundTime(threeMinutesAgo);
        devices(activity, R.id.recyclerView_upgrading).get(0).setLastFoundTime(threeMinutesAgo);
        assertTrue(waitFor(() -> devices(activity, R.id.recyclerView_latest).isEmpty(), 5000));
        // The upgrading module's time is just as old, but it is not dropped.
        assertEquals(1, devices(activity, R.id.recyclerView_upgrading).size());

        // A dropped module that answers again is listed again.
        modules.start("127.0.0.7", "ACCF23000007", LATEST);
        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_latest, "ACCF23000007 | IP: 127.0.0.7 | App: V1.0.5"), 10000));
    }

    @Test
    public void knownModuleIsShownWithItsNewIp() throws Exception {
        MainActivity activity = launch();
        Module module = modules.start("127.0.0.9", "ACCF23000009", LATEST);
        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_latest, "ACCF23000009 | IP: 127.0.0.9 | App: V1.0.5"), 10000));

        modules.stop(module);
        modules.start("127.0.0.10", "ACCF23000009", LATEST);
        // The exact single-row match shows that the known MAC updates its row in place rather than
        // adding a second one.
        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_latest, "ACCF23000009 | IP: 127.0.0.10 | App: V1.0.5"), 5000));
    }

    private static Set<Thread> receiverThreads() {
        // Receiver threads are found by a stack frame of UdpBroadcast$DataReceiver, since they
        // carry no known name.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> Arrays.toString(thread.getValue()).contains("UdpBroadcast$DataReceiver"))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    public void discoveryStartsStopsAndIgnoresRepliesOfFewerThanTwoFields() throws Exception {
        // The threads running before the test are recorded, so receivers left by other tests don't
        // count.
        Set<Thread> receivers = receiverThreads();
        LocalDeviceDiscovery discovery = new LocalDeviceDiscovery();
        assertTrue(discovery.start());
        discovery.stop();
        for (int i = 0; i < 5; i++) {
            UdpBroadcast broadcast = new UdpBroadcast();
            broadcast.open();
            // Open and close are repeated so that some closes land before the receiver thread
            // starts, and those threads must still end.
            broadcast.close(); // most often before its receiver thread runs
        }
        // The pause gives late-starting receivers time to see the close and finish.
        Thread.sleep(1000);
        assertEquals(receivers, receiverThreads());

        List<Device> found = new ArrayList<>();
        discovery.setListener(found::add);
        byte[] reply = "127.0.0.11".getBytes(StandardCharsets.UTF_8);
        // A reply with one field yields no device.
        discovery.onReceived(reply, reply.length);
        assertEquals(0, found.size());
        reply = "127.0.0.11,ACCF23000011".getBytes(StandardCharsets.UTF_8);
        // Two fields are enough. The second becomes the MAC, and no model field is needed.
        discovery.onReceived(reply, reply.length);
        assertEquals("ACCF23000011", found.get(0).getMac());
    }

    @Test
    public void statusPageErrorsLeaveTheModuleUnlistedUntilReadAgain() throws Exception {
        MainActivity activity = launch();
        Module module = modules.start("127.0.0.12", "ACCF23000012", LATEST);
        // The upgrader is called directly at the module's address, so each fault's error code can
        // be checked without the UI.
        FirmwareUpgrader upgrader = new FirmwareUpgrader(RuntimeEnvironment.getApplication(), "127.0.0.12");
        Fault[] faults = {Fault.STATUS_HTTP_ERROR, Fault.STATUS_EMPTY, Fault.STATUS_NO_VERSION};
        // Matched to faults by index. The status page's 500, its empty body, and a page without
        // cover_ver give these three codes.
        int[] codes = {UpgradeException.ERROR_GET_VERSION_COMMUNICATION,
                UpgradeException.ERROR_GET_VERSION_RESPONSE_EMPTY, UpgradeException.ERROR_GET_VERSION_PARSE_HTML};
        for (int i = 0; i < faults.length; i++) {
            module.setFault(faults[i]);
            try {
                upgrader.getFirmwareVersion();
                // Reached only when no UpgradeException was thrown.
                fail(faults[i].toString());
            } catch (UpgradeException e) {
                assertEquals(codes[i], e.getCode());
            }
        }

        // The loop left STATUS_NO_VERSION in place, so the app finds the module during this wait
        // but cannot read its version.
        waitFor(() -> false, 5000); // discovered and read while the fault plays
        // A module whose version could not be read is not listed.
        assertTrue(rows(activity, R.id.recyclerView_latest).isEmpty());
        module.setFault(Fault.NONE);
        // Once the fault is cleared, a later read lists the module.
        assertTrue(waitFor(() -> showsRows(activity, R.id.recyclerView_latest, "ACCF23000012 | IP: 127.0.0.12 | App: V1.0.5"), 10000));
    }

    @Test
    public void uploadAndValidationFailuresShowTheirCode() throws Exception {
        MainActivity activity = launch();
        // An empty upload response gives code 2002.
        modules.start("127.0.0.13", "ACCF23000013", BELOW).setFault(Fault.UPLOAD_EMPTY);
        // The upload is accepted but the version stays, so validation fails with code 9001.
        modules.start("127.0.0.14", "ACCF23000014", BELOW).setFault(Fault.KEEP_VERSION);

        // The long wait leaves time for the validation phase to end before 9001 shows.
        assertTrue(waitFor(() -> new TreeSet<>(rows(activity, R.id.recyclerView_upgrading)).equals(new TreeSet<>(List.of(
                "ACCF23000013 | IP: 127.0.0.13 | App: V1.0.3 | fail(2002) | Retry",
                "ACCF23000014 | IP: 127.0.0.14 | App: V1.0.3 | fail(9001) | Retry"))), 40000));
    }
}

/*
 * Checks the main screen under Robolectric: both lists get a DeviceAdapter, the screen stays on,
 * the firmware asset is copied out, and the about, exit, back and Wi-Fi handling work. Each test
 * drives the activity through setup() and leaves it to tearDown to pause, stop and destroy it, so
 * every test must call setup first.
 */
package com.alreno.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alreno.upgrade.adapter.DeviceAdapter;
import com.alreno.upgrade.pojo.Device;

import java.io.File;
import java.io.InputStream;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh controller and activity.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startOpensBothListsAndCopiesTheFirmware() throws Exception {
        MainActivity activity = controller.setup().get();
        assertTrue(Screen.list(activity, R.id.recyclerView_latest).getAdapter() instanceof DeviceAdapter);
        assertTrue(Screen.list(activity, R.id.recyclerView_upgrading).getAdapter() instanceof DeviceAdapter);
        // The keep-screen-on bit must be set in the window flags, whatever the other flags are.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The copy is expected at external files dir / directory_firmwares / file_app, named the
        // same as the asset.
        File copy = new File(activity.getExternalFilesDir(null),
                activity.getString(R.string.directory_firmwares) + "/" + activity.getString(R.string.file_app));
        // The copy finishes asynchronously, so the main looper is run for up to 5 seconds until
        // the file appears.
        assertTrue(Screen.waitFor(copy::exists, 5000));
        try (InputStream asset = activity.getAssets().open(activity.getString(R.string.file_app))) {
            // A partly written copy has fewer bytes than the asset, so comparing the sizes catches
            // a copy that stopped early.
            assertEquals(asset.available(), copy.length());
        }
    }

    @Test
    public void aboutShowsTheAppNameAndVersionName() {
        MainActivity activity = controller.setup().get();
        shadowOf(activity).clickMenuItem(R.id.about);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.app_name), dialog.getTitle());
        assertEquals(BuildConfig.VERSION_NAME, dialog.getMessage());
    }

    @Test
    public void exitWarnsWhileModulesUpgradeAndEndsTheProcessOtherwise() {
        MainActivity activity = controller.setup().get();
        DeviceAdapter upgrading = (DeviceAdapter) Screen.list(activity, R.id.recyclerView_upgrading).getAdapter();
        // Upgrade state 2 means validating, and a module in that state must hold the exit back
        // with a devices_upgrading warning counting 1 module.
        Device validating = new Device("ACCF23000001", "127.0.0.2", null);
        validating.setUpgradeState(2);
        upgrading.addDevice(validating);
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertEquals(activity.getString(R.string.devices_upgrading, 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // State -1 means failed, which no longer counts as upgrading, so the next exit must end
        // the process.
        validating.setUpgradeState(-1);
        SecurityManager before = System.getSecurityManager();
        // checkPermission is left empty so nothing else is blocked. checkExit throws instead, so
        // System.exit(0) comes back into the test as an exception carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.exit);
            // Reached only if the click returned without calling System.exit.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The earlier manager is restored in finally, so later tests never run with exit
            // blocked.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void backKeepsTheScreenOpen() {
        MainActivity activity = controller.setup().get();
        // A full back press, down then up, must leave the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void warnsWhileWifiIsNotConnected() {
        MainActivity activity = controller.setup().get();
        Screen.setWifi(activity, NetworkInfo.State.DISCONNECTED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog that shows must be the no_wifi alert.
        assertEquals(activity.getString(R.string.no_wifi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Screen.setWifi(activity, NetworkInfo.State.CONNECTED);
        // Reconnecting must dismiss the same dialog object, not show a new one.
        assertFalse(dialog.isShowing());

        controller.pause();
        // After pause, no receiver remains for CONNECTIVITY_ACTION, so the app registers its
        // receiver only while resumed.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        // Resumed again so that tearDown's pause() has a resumed activity to pause.
        controller.resume();
    }
}

/*
 * Test helper that reads the screen back as text. Lists come from their RecyclerView adapters and
 * rows are bound on the spot. The current dialog is added when one shows. Wi-Fi changes are sent
 * the way the system would send them. Each read relies on the main looper having run first, so
 * waitFor and setWifi idle it before anything is checked.
 */
package com.alreno.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreno.upgrade.adapter.DeviceAdapter;
import com.alreno.upgrade.pojo.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Reads what the app's screen shows, while its main looper runs; sets the Wi-Fi state it sees. */
class Screen {

    /** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is fixed once. A poll that starts just before it can still run, so the wait
        // may overshoot by up to one 50 ms sleep plus one check.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs the tasks that background threads have posted to the main thread, so their UI
            // changes are visible before the condition is checked. It also means the condition is
            // checked at least once, even when millis is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The pause lets network and upgrade threads make progress. A 5000 ms wait gives about
            // 100 polls.
            Thread.sleep(50);
        }
    }

    static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static List<Device> devices(Activity activity, int id) {
        return ((DeviceAdapter) list(activity, id).getAdapter()).getDevices();
    }

    /** A row of the list as the adapter binds it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of view type 0 is created and bound instead of reading laid-out children.
        // Rows can then be read without layout or scrolling, but every row is treated as type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each row's visible texts, one string a row. */
    static List<String> rows(Activity activity, int id) {
        RecyclerView list = list(activity, id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder text = new StringBuilder();
            View row = row(list, i);
            // The fixed order gives the layout of each row string: MAC, IP, app version, upgrade
            // state, retry.
            for (int textId : new int[] {R.id.textView_mac, R.id.textView_ip, R.id.textView_app,
                    R.id.textView_upgrade_state, R.id.textView_upgrade_again}) {
                TextView view = row.findViewById(textId);
                if (view.getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " | " : "").append(view.getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** The whole screen: both lists, and the dialog when one shows. */
    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        // Each pair holds a title string resource and the list it heads.
        int[][] titledLists = {{R.string.title_device_latest, R.id.recyclerView_latest},
                {R.string.title_device_upgrading, R.id.recyclerView_upgrading}};
        for (int[] titledList : titledLists) {
            text.append(activity.getString(titledList[0])).append(":\n");
            for (String row : rows(activity, titledList[1])) {
                text.append("  ").append(row).append('\n');
            }
        }
        // The latest dialog may already be dismissed, so only a showing one is printed. Its title
        // and message are taken from the latest alert dialog.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            text.append("Dialog: ").append(dialog.getTitle()).append(": ").append(dialog.getMessage()).append('\n');
        }
        return text.toString();
    }

    /** Wi-Fi in the given state, and the connectivity broadcast that Android sends of it. */
    static void setWifi(Activity activity, NetworkInfo.State state) {
        // Wi-Fi is reported as available, with the given connection state.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast is queued on the main looper, so the idle that follows makes the receiver
        // run before this method returns.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Backs a RecyclerView of discovered devices, one row per Device held in a synchronized list.
 * Callers fill the list with addDevice, prune it with removeOfflineDevices and look devices up by
 * MAC with findDevice. None of these notify the RecyclerView, so the caller must issue notify
 * calls after each change. onBindViewHolder shows the MAC, IP and app version, plus an upgrade
 * status unless latestVersion is set: 0 is success, -1 is failure with a retry link, and any other
 * value is an in-progress step.
 */
package com.alreno.upgrade.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alreno.upgrade.R;
import com.alreno.upgrade.pojo.Device;
import com.alreno.upgrade.pojo.DeviceFirmwareVersion;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    /**
     * Three minutes in milliseconds (3 * 60 * 1000 = 180000); removeOfflineDevices treats a device
     * not seen for this long as offline.
     */
    private static final int ONLINE_TIMEOUT = 3 * 60 * 1000;
    /**
     * Each single call on the list is synchronized; getDevices returns this same list object, so
     * changes made through it show up in the adapter.
     */
    private List<Device> devices = ListUtils.synchronizedList(new ArrayList<>());
    /**
     * When true, every row hides the progress bar, state text and retry link, whatever its upgrade
     * state.
     */
    private boolean latestVersion;
    private OnDeviceRetryListener onDeviceRetryListener;

    public DeviceAdapter(boolean latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void addDevice(Device device) {
        devices.add(device);
    }

    public void removeDevice(Device device) {
        devices.remove(device);
    }

    /**
     * Returns the first device whose MAC equals mac, or null when none does; StringUtils.equals is
     * null-safe, so a null mac matches a device whose MAC is also null.
     */
    public Device findDevice(String mac) {
        return IterableUtils.find(devices, new Predicate<Device>() {
            @Override
            public boolean evaluate(Device device) {
                return StringUtils.equals(device.getMac(), mac);
            }
        });
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * selectRejected collects the devices for which the predicate is false, that is, the offline
     * ones, and those are then removed from devices. Example: with state null and last found
     * 200000 ms ago, 200000 < 180000 is false, so the device is removed; the same device with
     * state 1 stays. An empty list comes back when nothing was removed.
     */
    public List<Device> removeOfflineDevices() {
        final long currentTime = System.currentTimeMillis();
        final List<Device> offlineDevices = ListUtils.selectRejected(devices, new Predicate<Device>() {
            @Override
            public boolean evaluate(Device device) {
                Integer upgradeState = device.getUpgradeState();
                // Devices that are currently upgrading always count as online
                if (upgradeState != null && upgradeState >= 1 && upgradeState <= 2) {
                    return true;
                } else {
                    return (currentTime - device.getLastFoundTime()) < ONLINE_TIMEOUT;
                }
            }
        });
        if (!offlineDevices.isEmpty() && devices.removeAll(offlineDevices)) {
            return offlineDevices;
        }
        return Collections.emptyList();
    }

    public void setOnDeviceRetryListener(OnDeviceRetryListener onDeviceRetryListener) {
        this.onDeviceRetryListener = onDeviceRetryListener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Device device = devices.get(position);
        holder.macTextView.setText(device.getMac());
        holder.ipTextView.setText(holder.context.getString(R.string.display_device_ip, device.getIp()));
        // Every branch sets all three upgrade views' visibility because holders are recycled and
        // would otherwise keep a previous device's state.
        if (!latestVersion && device.getUpgradeState() != null) {
            int upgradeState = device.getUpgradeState();
            if (upgradeState == 0) {
                holder.upgradeProgressBar.setVisibility(View.GONE);
                holder.upgradeStateTextView.setVisibility(View.VISIBLE);
                holder.upgradeAgainTextView.setVisibility(View.GONE);
                holder.upgradeStateTextView.setText(R.string.upgrade_success);
                holder.upgradeStateTextView.setTextColor(holder.context.getColor(R.color.upgrade_success));
            } else if (upgradeState == -1) {
                holder.upgradeProgressBar.setVisibility(View.GONE);
                holder.upgradeStateTextView.setVisibility(View.VISIBLE);
                holder.upgradeAgainTextView.setVisibility(View.VISIBLE);
                String stateText = holder.context.getString(R.string.upgrade_fail);
                Integer upgradeErrorCode = device.getUpgradeErrorCode();
                if (upgradeErrorCode != null) {
                    // The error code goes in parentheses, so code 2001 gives the fail text
                    // followed by (2001).
                    stateText = stateText.concat(String.format("(%s)", upgradeErrorCode));
                }
                holder.upgradeStateTextView.setText(stateText);
                holder.upgradeStateTextView.setTextColor(holder.context.getColor(R.color.upgrade_fail));
                // throttleFirst passes the first click and drops further clicks for one second.
                // The listener is read at click time, and its exceptions are caught and printed
                // here.
                RxView.clicks(holder.upgradeAgainTextView).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if (onDeviceRetryListener != null) {
                            try {
                                onDeviceRetryListener.onRetry(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                holder.upgradeProgressBar.setVisibility(View.VISIBLE);
                holder.upgradeStateTextView.setVisibility(View.VISIBLE);
                holder.upgradeAgainTextView.setVisibility(View.GONE);
                // States 1 and 2 map to the two step texts through index upgradeState - 1.
                // ArrayUtils.get returns the default for any out-of-range index, so state 2 gives
                // the validating text while 3 or -5 fall back to the upgrading text.
                Integer[] resIds = {
                        R.string.upgrade_step_upgrading_app,
                        R.string.upgrade_step_validating_app,
                };
                Integer resId = ArrayUtils.get(resIds, upgradeState - 1, R.string.upgrade_step_upgrading_app);
                holder.upgradeStateTextView.setText(resId);
                holder.upgradeStateTextView.setTextColor(holder.context.getColor(R.color.upgrading));
            }
        } else {
            holder.upgradeProgressBar.setVisibility(View.GONE);
            holder.upgradeStateTextView.setVisibility(View.GONE);
            holder.upgradeAgainTextView.setVisibility(View.GONE);
        }
        DeviceFirmwareVersion firmwareVersion = device.getFirmwareVersion();
        if (firmwareVersion != null) {
            holder.appTextView.setText(holder.context.getString(R.string.display_device_app, firmwareVersion.getAppVersion()));
        } else {
            // Cleared so a recycled row does not keep the previous device's version.
            holder.appTextView.setText(null);
        }
    }

    public interface OnDeviceRetryListener {
        void onRetry(Device device);
    }

    /**
     * Looks up the row's views once per inflated layout so binding only sets values; the stored
     * context is used for strings and colors.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private TextView macTextView;
        private TextView ipTextView;
        private TextView appTextView;
        private ProgressBar upgradeProgressBar;
        private TextView upgradeStateTextView;
        private TextView upgradeAgainTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            macTextView = itemView.findViewById(R.id.textView_mac);
            ipTextView = itemView.findViewById(R.id.textView_ip);
            appTextView = itemView.findViewById(R.id.textView_app);
            upgradeProgressBar = itemView.findViewById(R.id.progressBar_upgrade);
            upgradeStateTextView = itemView.findViewById(R.id.textView_upgrade_state);
            upgradeAgainTextView = itemView.findViewById(R.id.textView_upgrade_again);
        }
    }
}

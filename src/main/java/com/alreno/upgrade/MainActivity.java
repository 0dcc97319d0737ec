/*
 * Drives the firmware upgrade screen: after copying firmware files on a background thread, it
 * starts local discovery and queries each newly reported device for its firmware version. The
 * device then goes to the up-to-date list, or to the upgrading list, where an upgrade starts at
 * once. The upgrade chains flashing, repeated version polling and a short hold, then moves the
 * device to the up-to-date list on success or marks it failed so the adapter's retry callback can
 * restart it. A MAC set is shared by the discovery listener, the version query, the upgrade result
 * and a three-second offline sweep, and records which devices are already handled; removing a MAC
 * lets the next discovery report start over. Losing Wi-Fi shows a non-cancelable warning while the
 * screen is resumed.
 */
package com.alreno.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreno.upgrade.adapter.DeviceAdapter;
import com.alreno.upgrade.exception.UpgradeException;
import com.alreno.upgrade.net.FirmwareUpgrader;
import com.alreno.upgrade.net.LocalDeviceDiscovery;
import com.alreno.upgrade.pojo.Device;
import com.alreno.upgrade.pojo.DeviceFirmwareVersion;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 主页面
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * 设备发现服务
     */
    private LocalDeviceDiscovery mLocalDeviceDiscovery = new LocalDeviceDiscovery();

    /**
     * 要忽略获取软件版本的设备的MAC地址列表
     */
    private Set<String> mIgnoreGetFirmwareVersionMacs = SetUtils.synchronizedSet(new HashSet<>());

    /**
     * 已经为最新版本的设备列表适配器
     */
    private DeviceAdapter mLatestDeviceAdapter = new DeviceAdapter(true);

    /**
     * 正在升级的设备列表适配器
     */
    private DeviceAdapter mUpgradingDeviceAdapter = new DeviceAdapter(false);

    /** 最新版本的设备列表 */
    private RecyclerView mLatestRecyclerView;

    /** 正在升级的设备列表 */
    private RecyclerView mUpgradingRecyclerView;

    /** 监听Wi-Fi连接情况的广播接收者 */
    private BroadcastReceiver mWifiConnectionBroadcastReceiver;

    /** 无Wi-Fi连接的提示对话框 */
    private Dialog mNoWifiConnectionDialog;

    /** 检测设备是否下线的任务 */
    private Disposable mDeviceOfflineDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        setupViews();
        // 设置设备发现监听器
        mLocalDeviceDiscovery.setListener(new LocalDeviceDiscovery.LocalDeviceDiscoveryListener() {
            @Override
            public void onDeviceFound(Device device) {
                // The contains-then-add pair runs under the set's own lock, so two reports of one
                // MAC cannot both start a version query. A MAC already in the set only refreshes
                // the matching entry in whichever list holds it; a device whose query is still
                // pending is in neither list, so its report changes nothing.
                synchronized (mIgnoreGetFirmwareVersionMacs) {
                    if (!mIgnoreGetFirmwareVersionMacs.contains(device.getMac())) {
                        // 首次发现新设备
                        Log.d(TAG, "onNewDeviceFound: " + device.toString());
                        // Marking the MAC before the query means repeat reports during the
                        // 3-second delay and the query are ignored; the MAC is removed again if
                        // the query fails.
                        mIgnoreGetFirmwareVersionMacs.add(device.getMac());
                        getDeviceFirmwareVersionToDisplay(device);
                    } else {
                        updateDeviceInAdapter(device, mLatestDeviceAdapter);
                        updateDeviceInAdapter(device, mUpgradingDeviceAdapter);
                    }
                }
            }
        });
        // 复制固件文件
        Observable.create((ObservableOnSubscribe<Void>) emitter -> {
            // Discovery starts only after the firmware files are copied. If the copy fails, a
            // warning shows and discovery never starts.
            if (FirmwareUpgrader.copyFirmwareFiles2ExternalCard(this)) {
                emitter.onComplete();
            } else {
                // This message becomes the text of the warning dialog in onError below.
                emitter.onError(new Exception("copy firmware files to external card failed"));
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
            // Nothing is emitted and the Disposable is not kept, so these two callbacks stay
            // empty.
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(Void aVoid) {}

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.warning)
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }

            // Runs on the main thread because of observeOn, and only after the listener above is
            // in place.
            @Override
            public void onComplete() {
                // 启动设备发现服务
                mLocalDeviceDiscovery.start();
            }
        });

        // 启动设备下线任务
        startDeviceOfflineDisposing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and unregistered in onPause, so Wi-Fi
        // changes update the dialog only while the screen is visible.
        listenWiFiConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unlistenWiFiConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止设备发现服务
        mLocalDeviceDiscovery.stop();
        // 关闭设备下线任务
        stopDeviceOfflineDisposing();
    }

    /**
     * The empty body swallows the Back key, so the menu's Exit item, which checks for running
     * upgrades, is how the screen itself ends the app.
     */
    @Override
    public void onBackPressed() {
        // 点击Back键时禁用退出应用程序
    }

    /**
     * 创建应用程序菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 应用程序菜单点击事件
     *
     * @param item 菜单项
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.about) {
            showAboutDialog();
        } else if (itemId == R.id.exit) {
            exit();
        }
        // Returns true for every item, including ones matched by neither branch, so none is passed
        // on to the superclass.
        return true;
    }

    /**
     * 初始化页面
     */
    private void setupViews() {
        // 最新版本的设备列表
        mLatestRecyclerView = findViewById(R.id.recyclerView_latest);
        mLatestRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLatestRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mLatestRecyclerView.setAdapter(mLatestDeviceAdapter);
        // 正在升级的设备列表
        mUpgradingRecyclerView = findViewById(R.id.recyclerView_upgrading);
        mUpgradingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mUpgradingRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mUpgradingRecyclerView.setAdapter(mUpgradingDeviceAdapter);
        // Retry reruns the whole upgrade chain on the same Device object; its onSubscribe step
        // resets the state to 1 and clears the old error code.
        mUpgradingDeviceAdapter.setOnDeviceRetryListener(new DeviceAdapter.OnDeviceRetryListener() {
            @Override
            public void onRetry(Device device) {
                upgradeFirmware(device);
            }
        });
        // 无Wi-Fi连接的提示对话框
        mNoWifiConnectionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.no_wifi)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create();
    }

    /**
     * 检查列表是否包含指定设备，如果包含则更新其IP地址
     *
     * @param device  设备信息
     */
    private void updateDeviceInAdapter(Device device, DeviceAdapter adapter) {
        // Looks the device up by MAC only, so a device whose IP changed is still matched; the new
        // IP is copied onto the stored object rather than replacing it.
        Device foundDevice = adapter.findDevice(device.getMac());
        if (foundDevice != null) {
            foundDevice.setLastFoundTime(System.currentTimeMillis()); // 更新设备的最后发现时间
            // The time is refreshed on every report without redrawing; only an IP change triggers
            // a list refresh.
            if (!StringUtils.equals(foundDevice.getIp(), device.getIp())) {
                // IP地址发生变化时
                foundDevice.setIp(device.getIp());
                // 刷新列表
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 获取设备固件版本信息并显示在“最新版本的设备列表”或者“正在升级的设备列表”中
     *
     * @param device 设备信息
     */
    private void getDeviceFirmwareVersionToDisplay(Device device) {
        // Runs on an io thread: it waits 3 seconds, then asks the device at its reported IP for
        // its version. The UpgradeException rethrown from the lambda is turned by
        // Observable.create into an onError call.
        Observable.create((ObservableOnSubscribe<DeviceFirmwareVersion>) emitter -> {
            // 延时3秒
            sleep(3000);
            try {
                DeviceFirmwareVersion firmwareVersion = new FirmwareUpgrader(this, device.getIp()).getFirmwareVersion();
                Log.d(TAG, String.format("getFirmwareVersion success: mac-%s ip-%s appVersion-%s",
                        device.getMac(), device.getIp(), firmwareVersion.getAppVersion()));
                emitter.onNext(firmwareVersion);
                emitter.onComplete();
            } catch (UpgradeException e) {
                Log.d(TAG, String.format("getFirmwareVersion error: mac-%s ip-%s",
                        device.getMac(), device.getIp()));
                e.printStackTrace();
                throw e;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<DeviceFirmwareVersion>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            // Delivered on the main thread, so the adapters change only there. Any version that
            // isLatestAppVersion rejects, including a null or malformed one, sends the device to
            // the upgrading list and starts its upgrade.
            @Override
            public void onNext(DeviceFirmwareVersion firmwareVersion) {
                device.setFirmwareVersion(firmwareVersion);
                if (isLatestAppVersion(firmwareVersion)) {
                    mLatestDeviceAdapter.addDevice(device);
                    mLatestDeviceAdapter.notifyDataSetChanged();
                } else {
                    mUpgradingDeviceAdapter.addDevice(device);
                    mUpgradingDeviceAdapter.notifyDataSetChanged();

                    upgradeFirmware(device); // 启动固件升级
                }
            }

            @Override
            public void onError(Throwable e) {
                // After removal, the next discovery report of this device repeats the 3-second
                // wait and the query.
                synchronized (mIgnoreGetFirmwareVersionMacs) {
                    // 获取固件版本失败，从要忽略的设备的MAC地址列表中删除，以便于重新发现
                    mIgnoreGetFirmwareVersionMacs.remove(device.getMac());
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 启动固件升级
     *
     * @param device 要升级的设备
     */
    private void upgradeFirmware(Device device) {
        // concatArray subscribes to each source only after the previous one completes, so
        // validation never starts if flashing fails, and the 5-second hold runs only after
        // validation succeeds. All three are subscribed on the io scheduler and deliver to the
        // main thread.
        Observable.concatArray(
                upgradeAppFile(device),
                validateAppVersion(device),
                Observable.create(emitter -> {
                    // 延时5秒
                    sleep(5000);
                    // The hold emits nothing; it only delays onComplete, so the device stays in
                    // the upgrading list with state 0 for 5 seconds.
                    emitter.onComplete();
                })
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Device>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.d(TAG, "onSubscribe");
                // State 1 marks the upgrade as begun; exit treats states 1 and 2 as still running.
                // Clearing the error code matters on a retry, where the previous failure's code
                // would otherwise remain.
                device.setUpgradeState(1);
                device.setUpgradeErrorCode(null);
                mUpgradingDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNext(Device device) {
                // Each stage emits the same captured Device after setting its state, so only a
                // redraw is needed here.
                Log.d(TAG, "onNext device-" + device);
                mUpgradingDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                // Only UpgradeException carries a code; any other error leaves the code null.
                // State -1 keeps the device in the upgrading list, where the retry listener can
                // restart it.
                if (e instanceof UpgradeException) {
                    device.setUpgradeErrorCode(((UpgradeException) e).getCode());
                }
                device.setUpgradeState(-1);
                mUpgradingDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete");
                // 从正在升级的设备列表中删除
                mUpgradingDeviceAdapter.removeDevice(device);
                mUpgradingDeviceAdapter.notifyDataSetChanged();
                // 添加到最新版本的设备列表中
                synchronized (mIgnoreGetFirmwareVersionMacs) {
                    if (mIgnoreGetFirmwareVersionMacs.contains(device.getMac())) {
                        device.setUpgradeState(null);
                        mLatestDeviceAdapter.addDevice(device);
                        mLatestDeviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * 升级固件文件
     *
     * @param device 要升级的设备
     * @return 可观察对象
     */
    private Observable<Device> upgradeAppFile(Device device) {
        // When subscribed, it skips flashing if the cached version is already current and
        // otherwise flashes the app at the device's IP; either way, success sets state 2, emits
        // the device and completes.
        return Observable.create(new ObservableOnSubscribe<Device>() {
            private void notifyNext(ObservableEmitter<Device> emitter) {
                device.setUpgradeState(2);
                emitter.onNext(device);
                emitter.onComplete();
            }

            @Override
            public void subscribe(ObservableEmitter<Device> emitter) throws Exception {
                if (isLatestAppVersion(device.getFirmwareVersion())) {
                    Log.i(TAG, String.format("upgradeFirmwareFile ignore: device-%s", device));
                    notifyNext(emitter);
                } else {
                    FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(MainActivity.this, device.getIp());
                    try {
                        firmwareUpgrader.upgradeApp();
                        Log.i(TAG, String.format("upgradeFirmwareFile success: device-%s", device));
                        notifyNext(emitter);
                    } catch (UpgradeException e) {
                        Log.w(TAG, String.format("upgradeFirmwareFile error: device-%s error-%s", device, e));
                        e.printStackTrace();
                        // The error ends the concat chain, so validateAppVersion is never
                        // subscribed.
                        emitter.onError(e);
                    }
                }
            }
        });
    }

    /**
     * 验证固件版本号
     *
     * @param device 要烧写程序的设备
     * @return 可观察对象
     */
    private Observable<Device> validateAppVersion(Device device) {
        // Skips the check if the cached version is already current; otherwise it polls the device
        // until it reports a version, which then decides success (state 0) or failure.
        return Observable.create(new ObservableOnSubscribe<Device>() {
            private void notifyNext(ObservableEmitter<Device> emitter) {
                device.setUpgradeState(0);
                emitter.onNext(device);
                emitter.onComplete();
            }

            @Override
            public void subscribe(ObservableEmitter<Device> emitter) throws Exception {
                if (isLatestAppVersion(device.getFirmwareVersion())) {
                    Log.i(TAG, String.format("validateFirmwareVersion ignore: device-%s", device));
                    notifyNext(emitter);
                } else {
                    // 延时20秒后再获取固件版本
                    sleep(20000);
                    // Polls for up to 70 seconds, counted from after the 20-second wait. Only a
                    // failed read is retried, after 2 seconds; the first successful read ends the
                    // loop, passing if the version is now current and failing with ERROR_VALIDATE
                    // if not.
                    UpgradeException ex = null;
                    FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(MainActivity.this, device.getIp());
                    long now = System.currentTimeMillis();
                    while (System.currentTimeMillis() - now <= 70000) {
                        try {
                            DeviceFirmwareVersion firmwareVersion = firmwareUpgrader.getFirmwareVersion();
                            // The stored version is updated even when it fails the check, so on a
                            // retry upgradeAppFile sees it is still outdated and flashes again.
                            device.setFirmwareVersion(firmwareVersion);
                            if (isLatestAppVersion(firmwareVersion)) {
                                Log.i(TAG, String.format("validateFirmwareVersion success: device-%s", device));
                                notifyNext(emitter);
                            } else {
                                UpgradeException upgradeException = new UpgradeException(UpgradeException.ERROR_VALIDATE,
                                        String.format("validateFirmwareVersion fail: device-%s", device));
                                Log.w(TAG, upgradeException.getMessage());
                                emitter.onError(upgradeException);
                            }
                            return;
                        } catch (UpgradeException e) {
                            ex = e;
                            sleep(2000); // 等待2秒后再试
                        }
                    }
                    // Reached only when every read in the window failed; the last read's exception
                    // is rethrown and Observable.create turns it into onError.
                    Log.w(TAG, String.format("validateFirmwareVersion error: device-%s error-%s", device, ex));
                    throw ex;
                }
            }
        });
    }

    /**
     * 开启设备下线任务
     */
    private void startDeviceOfflineDisposing() {
        // Every 3 seconds, on the main thread, each adapter drops the devices it reports as
        // offline; the Disposable is kept so onDestroy can stop the sweep.
        mDeviceOfflineDisposable = Observable.interval(3, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long time) throws Exception {
                        removeOfflineDevicesInAdapter(mLatestDeviceAdapter);
                        removeOfflineDevicesInAdapter(mUpgradingDeviceAdapter);
                    }
                });
    }

    /**
     * 关闭设备下线任务
     */
    private void stopDeviceOfflineDisposing() {
        // The null check and reset make a second call do nothing.
        if (mDeviceOfflineDisposable != null) {
            mDeviceOfflineDisposable.dispose();
            mDeviceOfflineDisposable = null;
        }
    }

    /**
     * 从适配器中删除下线的设备
     */
    private void removeOfflineDevicesInAdapter(DeviceAdapter adapter) {
        // The adapter both removes and returns the offline devices; the list is redrawn only if
        // something was removed.
        List<Device> removedDevices = adapter.removeOfflineDevices();
        if (!removedDevices.isEmpty()) {
            adapter.notifyDataSetChanged();
            // Holding the set's lock keeps this removal from interleaving with the check-then-add
            // in onDeviceFound.
            synchronized (mIgnoreGetFirmwareVersionMacs) {
                // 下线的设备从要忽略的设备的MAC地址列表中删除，以便于重新发现
                Set<String> macs = new HashSet<>();
                IterableUtils.forEach(removedDevices, new Closure<Device>() {
                    @Override
                    public void execute(Device device) {
                        macs.add(device.getMac());
                    }
                });
                mIgnoreGetFirmwareVersionMacs.removeAll(macs);
            }
        }
    }

    /**
     * 判断设备的软件版本号是否不低于最新版本号（均为“V%d.%d.%d”格式）
     *
     * @return boolean
     */
    private boolean isLatestAppVersion(DeviceFirmwareVersion firmwareVersion) {
        // Returns false for a null or blank version, and whenever the device's version or the
        // bundled reference fails the V<n>.<n>.<n> pattern (case-insensitive), so a malformed
        // version counts as outdated.
        if ((firmwareVersion == null) || StringUtils.isBlank(firmwareVersion.getAppVersion())) {
            return false;
        }
        String testedVersion = firmwareVersion.getAppVersion();
        Pattern pattern = Pattern.compile("^V\\d+\\.\\d+\\.\\d+$", Pattern.CASE_INSENSITIVE); // “V%d.%d.%d”格式
        if (!pattern.matcher(testedVersion).matches()) {
            return false;
        }
        String refVersion = StringUtils.trimToEmpty(getString(R.string.latest_app_version));
        if (!pattern.matcher(refVersion).matches()) {
            return false;
        }
        // Both strings passed the pattern, so each splits into exactly three numeric parts and
        // indexing refParts stays in range. Parts are compared as numbers from left to right:
        // V1.2.10 against reference V1.2.9 gives 1=1, 2=2, then 10>9, so true; V1.9.5 against
        // V1.10.0 returns false at the second part.
        String[] testedParts = testedVersion.substring(1).split("\\.");
        String[] refParts = refVersion.substring(1).split("\\.");
        for (int i = 0; i < testedParts.length; i++) {
            Integer testedPart = Integer.valueOf(testedParts[i]);
            Integer refPart = Integer.valueOf(refParts[i]);
            if (testedPart > refPart) {
                return true;
            } else if (testedPart < refPart) {
                return false;
            }
        }
        return true; // 相等
    }

    /**
     * 线程休眠
     *
     * @param millis 休眠时间，单位：毫秒
     */
    private void sleep(long millis) {
        // An interrupt ends the wait early and is swallowed, so the caller carries on as if the
        // delay had elapsed.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * 监听Wi-Fi的连接情况
     */
    private void listenWiFiConnection() {
        // A receiver is created on the first resume and again after each successful unregister,
        // and it is registered anew on every resume.
        if (mWifiConnectionBroadcastReceiver == null) {
            mWifiConnectionBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any connectivity broadcast rechecks Wi-Fi alone: a connected Wi-Fi network
                    // hides the shared dialog, while anything else, including a null NetworkInfo,
                    // shows it.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                        mNoWifiConnectionDialog.dismiss(); // 隐藏
                    } else {
                        mNoWifiConnectionDialog.show(); // 显示
                    }
                }
            };
        }
        registerReceiver(mWifiConnectionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 停止监听Wi-Fi的连接情况
     */
    private void unlistenWiFiConnection() {
        if (mWifiConnectionBroadcastReceiver != null) {
            try {
                unregisterReceiver(mWifiConnectionBroadcastReceiver);
                // The field is cleared only after a successful unregister; if unregister throws,
                // the old receiver is kept and registered again on the next resume.
                mWifiConnectionBroadcastReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示“关于”对话框
     */
    private void showAboutDialog() {
        // If the package lookup fails, versionName stays null and trimToEmpty turns it into an
        // empty message.
        PackageManager packageManager = getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(StringUtils.trimToEmpty(versionName))
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    /**
     * 退出应用程序
     */
    private void exit() {
        // 判断是否存在正在升级的设备：升级状态在1和2之间
        Collection<Device> devices = CollectionUtils.select(mUpgradingDeviceAdapter.getDevices(), new Predicate<Device>() {
            @Override
            public boolean evaluate(Device device) {
                // States 1 (started) and 2 (app flashed) count as running; 0, -1 and null do not,
                // so a device in its 5-second hold or a failed one does not block exit.
                Integer upgradeState = device.getUpgradeState();
                return (upgradeState != null)
                        && (upgradeState.compareTo(1) >= 0)
                        && (upgradeState.compareTo(2) <= 0);
            }
        });
        if (!devices.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(getString(R.string.devices_upgrading, devices.size()))
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
        } else {
            // System.exit ends the whole process, including any discovery and upgrade threads,
            // rather than just finishing the activity.
            System.exit(0);
        }
    }
}

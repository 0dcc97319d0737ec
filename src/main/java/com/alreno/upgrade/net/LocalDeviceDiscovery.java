/*
 * Finds devices on the local network by broadcasting a fixed command over UDP to port 48899 once a
 * second. Each reply is turned into a Device and handed to the listener. start opens the socket
 * and launches the send loop; stop closes the socket and ends the loop.
 */
package com.alreno.upgrade.net;

import com.alreno.upgrade.pojo.Device;

import java.nio.charset.StandardCharsets;

public class LocalDeviceDiscovery implements UdpBroadcast.UdpBroadcastListener{

    private UdpBroadcast mUdpBroadcast;
    /**
     * Volatile so the send thread sees the write from stop and leaves its loop within about a
     * second.
     */
    private volatile boolean isStoped;
    private LocalDeviceDiscoveryListener listener;
    public void setListener(LocalDeviceDiscoveryListener listener) {
        this.listener = listener;
    }

    public LocalDeviceDiscovery() {
        mUdpBroadcast = new UdpBroadcast();
        mUdpBroadcast.setTargetPort(48899);
        mUdpBroadcast.setListener(this);
    }

    public boolean start(){
        // When the socket cannot be opened, no send thread starts and false is returned.
        if(!mUdpBroadcast.open()){
            return false;
        }
        isStoped = false;
        // Broadcast the discovery command once per second until stopped
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStoped){
                    mUdpBroadcast.send("HF-A11ASSISTHREAD");
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
        return true;
    }

    public void stop(){
        mUdpBroadcast.close();
        isStoped = true;
    }

    // Reply format: "<ip>,<mac>[,<model>]"
    @Override
    public void onReceived(byte[] data, int size) {
        String[] split = new String(data, 0, size, StandardCharsets.UTF_8).split(",");
        if (split.length >= 2) {
            Device newDevice = new Device(split[1].trim(), split[0].trim(), null);
            if (split.length > 2) {
                newDevice.setModel(split[2].trim());
            }
            if (listener != null) {
                try {
                    listener.onDeviceFound(newDevice);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface LocalDeviceDiscoveryListener {
        void onDeviceFound(Device device);
    }
}

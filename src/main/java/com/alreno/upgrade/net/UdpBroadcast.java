/*
 * Wraps one DatagramSocket that sends datagrams to a target address and port and receives replies
 * on a DataReceiver thread, handing each packet to the listener through a Handler. The port,
 * buffer size and timeout are read when open runs, so they must be set before it; setTargetIp
 * resolves the address immediately. close stops the receiver and then closes the socket, which
 * also ends a pending receive.
 */
package com.alreno.upgrade.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UdpBroadcast {

    private static final String TAG = UdpBroadcast.class.getSimpleName();

    /**
     * 0 lets the system pick any free local port.
     */
    private int localPort = 0;
    /**
     * Read from the com.alreno.upgrade.broadcastIp system property, falling back to the limited
     * broadcast address when the property is unset.
     */
    private String targetIp = System.getProperty("com.alreno.upgrade.broadcastIp", "255.255.255.255");
    private int targetPort = 48899;
    private int timeOut = 5000;
    private int bufferSize = 512;
    private DatagramSocket socket;
    private InetAddress targetInetAddress;
    private DataReceiver dataReceiver;
    private UdpBroadcastListener listener;

    public UdpBroadcast() {
        try {
            // If resolution fails, the address stays null and the error is only printed.
            targetInetAddress = InetAddress.getByName(targetIp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setTargetIp(String targetIp) throws UnknownHostException {
        this.targetIp = targetIp;
        this.targetInetAddress = InetAddress.getByName(targetIp);
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setListener(UdpBroadcastListener listener) {
        this.listener = listener;
    }

    public boolean open() {
        try {
            socket = new DatagramSocket(localPort);
            socket.setBroadcast(true);
            // The timeout makes receive return every timeOut ms (5000 by default) even without
            // traffic, so the loop can recheck its stop flag.
            socket.setSoTimeout(timeOut);
            dataReceiver = new DataReceiver();
            dataReceiver.start();
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void close() {
        // The stop flag is set before the socket closes, so the exception that close raises in a
        // pending receive ends the loop instead of leading to another receive.
        if (dataReceiver != null && !dataReceiver.isStoped()) {
            dataReceiver.stop();
        }
        if (socket != null) {
            socket.close();
        }
    }

    public boolean send(String message) {
        return send(message.getBytes(StandardCharsets.UTF_8));
    }

    public boolean send(byte[] data) {
        // Returns false before open or for null data; send errors are printed and also give false.
        if (socket == null || data == null) {
            return false;
        }
        DatagramPacket packet = new DatagramPacket(data, data.length, targetInetAddress, targetPort);
        try {
            socket.send(packet);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Delivers received packets to the listener on the main thread
    private Handler handler = new Handler() {
        // The no-argument Handler is bound to the Looper of the thread that constructs this
        // object, so the listener runs on that thread.
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (listener != null) {
                listener.onReceived((byte[]) msg.obj, msg.arg1);
            }
        }
    };

    private class DataReceiver implements Runnable {

        private Thread thread;
        private volatile boolean stop;
        private byte[] buffer;

        DataReceiver() {
            thread = new Thread(this);
            buffer = new byte[bufferSize];
            stop = false;
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    // Datagrams longer than bufferSize are truncated to it. The bytes are copied
                    // out because the next receive overwrites the shared buffer while the message
                    // may still be queued.
                    DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
                    socket.receive(packet);
                    Message message = handler.obtainMessage();
                    message.obj = Arrays.copyOf(buffer, packet.getLength());
                    message.arg1 = packet.getLength();
                    handler.sendMessage(message);
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "Receive packet timeout!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            stop = true;
        }

        void start() {
            thread.start();
        }

        void stop() {
            stop = true;
        }

        boolean isStoped() {
            return stop;
        }
    }

    public interface UdpBroadcastListener {

        void onReceived(byte[] data, int size);
    }
}

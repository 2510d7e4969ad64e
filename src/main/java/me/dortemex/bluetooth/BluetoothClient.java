/*
 * Connects to one bonded Bluetooth device, chosen by name, through an RFCOMM socket for a service
 * UUID (SPP_UUID by default). Setting a name only marks the device as changed. The search among
 * bonded devices runs lazily when open() builds the socket. write() and read() do nothing until
 * open() succeeds, because both skip when no socket exists. The socket and deviceOpen state is
 * shared by open(), close() and the I/O methods, which all lock the instance.
 */
package me.dortemex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import me.dortemex.utils.MatchUtils;
import me.dortemex.utils.io.ReadHelper;

public class BluetoothClient {
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private final BluetoothAdapter adapter;
    private final ReadHelper readHelper;

    private boolean deviceChanged; //whether device changed
    private boolean deviceOpen; //whether device opened
    private String deviceName;
    private String uuid;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothClient() {
        this(null);
    }

    public BluetoothClient(String deviceName) {
        this(deviceName, SPP_UUID);
    }

    public BluetoothClient(String deviceName, String uuid) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.readHelper = new ReadHelper();
        this.deviceOpen = false;
        this.deviceChanged = false;
        // Goes through setDeviceName so that a new name sets deviceChanged and the first open()
        // looks the device up.
        setDeviceName(deviceName);
        setUUID(uuid);
    }

    public boolean isSupport() {
        return hasAdapter();
    }

    public boolean isEnabled() {
        if (!hasAdapter()) {
            return false;
        } else if (!adapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Returns null rather than an empty set when Bluetooth is absent or off, and findDevice checks
     * for that null.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        if (!isEnabled()) {
            return null;
        }
        return adapter.getBondedDevices();
    }

    public void setDeviceName(String deviceName) {
        // An unchanged name leaves deviceChanged as it is, so setting the same name again forces
        // no new lookup.
        if (MatchUtils.isEqualText(deviceName, this.deviceName)) {
            return;
        }

        this.deviceName = deviceName;
        this.deviceChanged = true;
    }

    public void setUUID(String uuid) {
        // Does not set deviceChanged; the UUID is parsed again on each socket build, so the change
        // applies at the next open().
        this.uuid = uuid;
    }

    public synchronized boolean open() {
        if (isOpen()) {
            return true;
        }

        return buildSocket();
    }

    public synchronized void close() {
        if (!deviceOpen) {
            return;
        }

        if (hasSocket()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared even if closing threw, so isOpen() reports false and write()/read() become
        // no-ops.
        socket = null;
        deviceOpen = false;
    }

    public boolean isOpen() {
        return deviceOpen;
    }

    public synchronized void write(byte[] msg) throws IOException {
        if (!hasSocket()) {
            return;
        }

        socket.getOutputStream().write(msg);
    }

    public synchronized byte[] read() throws IOException {
        if (!hasSocket()) {
            return null;
        }

        return readHelper.read(socket.getInputStream());
    }

    private boolean hasAdapter() {
        if (adapter == null) {
            return false;
        }
        return true;
    }

    private boolean hasSocket() {
        if (socket == null) {
            return false;
        }
        return true;
    }

    private boolean buildSocket() {
        this.updateDevice();

        if (device == null) {
            return false;
        }

        BluetoothSocket sk = null;
        try {
            // A malformed or null uuid makes UUID.fromString throw an unchecked exception, which
            // this catch does not handle, so it leaves open().
            sk = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            if (sk == null) {
                return false;
            }

            // Blocks until connected. On IOException the new socket is closed, deviceOpen stays
            // false and open() returns false.
            sk.connect();
            socket = sk;
            deviceOpen = true;

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (sk != null) {
                try {
                    sk.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    private void updateDevice() {
        if (!deviceChanged) {
            return;
        }
        device = findDevice();
        // Stays true when nothing matched, so the next open() searches again. Once a device is
        // found it is reused until the name changes.
        deviceChanged = device == null;
    }

    private BluetoothDevice findDevice() {
        Set<BluetoothDevice> deviceSet = this.getBondedDevices();

        if (deviceSet == null || deviceName == null) {
            return null;
        }

        // The first bonded device whose name matches is used, and any later duplicates are
        // ignored.
        for (BluetoothDevice device : deviceSet) {
            if (device == null) {
                continue;
            }
            if (!MatchUtils.isEqualText(device.getName(), deviceName)) {
                continue;
            }
            return device;
        }
        return null;
    }
}

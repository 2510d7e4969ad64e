/*
 * Robolectric demo that first fakes a Bluetooth host with two paired devices and a queued reply,
 * then drives BluetoothClient through every call in order and prints each result. The host setup
 * must come before the client is built and opened, because the client finds its device among the
 * adapter's bonded devices.
 */
package me.dortemex.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Run with: mvn -q test -Dtest=BluetoothClientExample */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClientExample {
    @Test
    public void run() throws Exception {
        // The host's part: Bluetooth on, two paired devices, the printer answers on the socket.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        for (String name : new String[] {"Printer", "Scale"}) {
            // The last address digit comes from the set's current size, so the two devices get
            // addresses ending in 0 and 1.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0" + paired.size());
            shadowOf(device).setName(name);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        // Queues "OK\n" on the input side of a socket for the first device the set yields, before
        // the client opens, so that a reply is already waiting when it reads.
        shadowOf(paired.iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder().write("OK\n".getBytes());

        // The app's part.
        BluetoothClient client = new BluetoothClient("Printer");
        System.out.println("isSupport: " + client.isSupport() + ", isEnabled: " + client.isEnabled());
        for (BluetoothDevice device : client.getBondedDevices()) {
            System.out.println("paired: " + device.getName());
        }
        // open looks up the name given to the constructor among the paired devices and reports
        // whether it got a socket.
        System.out.println("open Printer: " + client.open());
        String line = "PRINT hello\n";
        client.write(line.getBytes());
        // The sent line already ends in "\n", so this prints "sent: PRINT hello" and then "reply:
        // OK" on the next line.
        System.out.print("sent: " + line + "reply: " + new String(client.read()));
        client.close();
        System.out.println("isOpen after close: " + client.isOpen());
    }
}

/*
 * Unit tests for BluetoothClient on a Robolectric-faked adapter. Before each test, setUp enables
 * the adapter and pairs one device named "Dev", and it builds a client for that name. The tests
 * reach the client's streams through socket(), which asks the same device for a socket again. They
 * check availability, the device listing, opening by name, and that write and read do nothing
 * until the client is open and again after close.
 */
package me.dortemex.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Set<BluetoothDevice> paired;
    private BluetoothClient client;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Dev");
        paired = Collections.singleton(device);
        shadowOf(adapter).setBondedDevices(paired);
        client = new BluetoothClient("Dev");
    }

    /**
     * Creates a socket on the shared device, whose streams the tests use to see what the client
     * wrote or to feed it data.
     */
    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void availability() {
        assertTrue(client.isSupport());
        assertTrue(client.isEnabled());
        shadowOf(adapter).setEnabled(false);
        assertTrue(client.isSupport());
        assertFalse(client.isEnabled());
        // Only the no-argument client built after this line is tested with support turned off, and
        // it reports neither support nor enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothClient none = new BluetoothClient();
        assertFalse(none.isSupport());
        assertFalse(none.isEnabled());
    }

    @Test
    public void bondedDevices() {
        assertEquals(paired, client.getBondedDevices());
        shadowOf(adapter).setEnabled(false);
        // A disabled adapter gives null here, not an empty set.
        assertNull(client.getBondedDevices());
    }

    @Test
    public void openByName() throws IOException {
        assertFalse(new BluetoothClient("Other").open());
        // Closing a socket on the device beforehand makes the client's open fail, and
        // ShadowBluetoothDevice.reset() lets the next open succeed.
        socket().close();
        assertFalse(client.open());
        assertFalse(client.isOpen());
        ShadowBluetoothDevice.reset();
        assertTrue(client.open());
        assertTrue(client.isOpen());
    }

    @Test
    public void reopensFoundDeviceAfterItLeavesPairedList() throws IOException {
        assertTrue(client.open());
        client.close();
        // The client keeps the device it found earlier, so it reopens even after the paired list
        // is emptied.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        ShadowBluetoothDevice.reset();
        assertTrue(client.open());
    }

    @Test
    public void write() throws IOException {
        // Writing before open is dropped, so the sink holds only {2, 3}.
        client.write(new byte[] {1});
        client.open();
        client.write(new byte[] {2, 3});
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] got = new byte[sink.available()];
        sink.read(got);
        assertArrayEquals(new byte[] {2, 3}, got);
    }

    @Test
    public void read() throws IOException {
        // read gives null while the client is closed, and an empty array when it is open but
        // nothing is waiting.
        assertNull(client.read());
        client.open();
        assertArrayEquals(new byte[0], client.read());
        shadowOf(socket()).getInputStreamFeeder().write(new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, client.read());
    }

    @Test
    public void close() throws IOException {
        client.open();
        client.close();
        assertFalse(client.isOpen());
        // After close, read gives null again, just as before open.
        assertNull(client.read());
    }
}

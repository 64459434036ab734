/*
 * Drives PrinterController, and regoPrinter above it, against fake printers and checks the exact
 * bytes on the wire. Each test gets a loopback server socket that acts as a network printer. A
 * plain file plays the serial port, and Robolectric shadows play Bluetooth and USB, with
 * ShadowChunkedUsb feeding USB replies in pieces. The tests cover connecting and refusing by
 * model, byte-exact writes, status and label commands, split replies, the handshake, and calls
 * made out of turn.
 */
package rego.printlib.printdeviceorganizer.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import rego.printlib.export.TransferMode;
import rego.printlib.export.regoPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterControllerTest {
    /**
     * The printer the controller dials; accepting on it yields the peer socket, whose input is
     * what the controller sent.
     */
    ServerSocket printer;
    String address;

    @Before
    public void networkPrinter() throws Exception {
        // verify is static, so this value also holds for every later test in the same run.
        regoPrinter.verify = true; // as after a verified connection
        // Port 0 picks a free port, and a backlog of 1 allows one pending connection on loopback
        // only.
        printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept fails after 5 s instead of hanging when the controller never dials.
        printer.setSoTimeout(5000);
        address = "127.0.0.1:" + printer.getLocalPort();
    }

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    /**
     * Java has no unsigned byte literals; the cast keeps the low 8 bits, so 0x80 is stored as
     * -128, as the compared arrays hold it.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /**
     * Uses regoPrinter's handle calls, so connect, write and close are checked the way the app
     * calls them.
     */
    @Test
    public void aSlipArrivesByteForByte() throws Exception {
        regoPrinter rego = new regoPrinter(RuntimeEnvironment.getApplication());
        int handle = rego.CON_ConnectDevices("RG-E48", address, 200);
        assertTrue(handle > 0);
        // é takes two bytes in UTF-8, so an exact match also shows the buffer goes out without
        // re-encoding.
        byte[] slip = "Green Hills Academy\n\nTel: +250788123456\n\u00e9\n\n".getBytes("UTF-8");
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            assertEquals(slip.length, rego.ASCII_PrintBuffer(handle, slip, slip.length));
            // Closing first gives the peer end of stream; without it, readAllBytes would wait
            // until the 5 s timeout.
            rego.CON_CloseDevices(handle);
            assertArrayEquals(slip, peer.getInputStream().readAllBytes());
        }
    }

    @Test
    public void statusAndLabelsReachThePrinterAsTheCommandTableHasThem() throws Exception {
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(1, controller.connect(address));
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            InputStream in = peer.getInputStream();
            // DLE EOT 1, which an idle printer answers with 0x12
            Future<byte[]> asked = Executors.newSingleThreadExecutor().submit(() -> {
                // The peer replies only after the 3 command bytes arrive, so the status read sees
                // the answer to its own request.
                byte[] b = in.readNBytes(3);
                peer.getOutputStream().write(0x12);
                return b;
            });
            // This one-byte reply makes readPrinterStatus return 0.
            assertEquals(0, controller.readPrinterStatus());
            assertArrayEquals(bytes(0x10, 0x04, 0x01), asked.get());

            // page mode: beginLabel and addPageSize both send ESC L ESC W x y width height (low, high bytes); then FF
            controller.beginLabel(false, 384, 300, 10, 20);
            controller.addPageSize(384, 300, 10, 20);
            assertEquals(1, controller.finishPrint(TransferMode.TM_NONE));
            // Every value goes low byte first: x 10 is 10 0, y 20 is 20 0, width 384 (0x180) is
            // 0x80 0x01, and height 300 (0x12C) is 0x2C 0x01. The twelve bytes appear twice, once
            // per call, before the closing FF.
            byte[] label = bytes(0x1B, 0x4C, 0x1B, 0x57, 10, 0, 20, 0, 0x80, 0x01, 0x2C, 0x01,
                    0x1B, 0x4C, 0x1B, 0x57, 10, 0, 20, 0, 0x80, 0x01, 0x2C, 0x01, 0x0C);
            // readNBytes stops at the label's length, leaving later bytes for the next read.
            assertArrayEquals(label, in.readNBytes(label.length));

            // the next label sends only its own commands (ESC @)
            controller.beginLabel(false, 0, 0, 0, 0);
            // Only ESC @ arrives next, which shows the first finishPrint emptied the command list.
            assertEquals(1, controller.finishPrint(TransferMode.TM_NONE));
            controller.close();
            // readAllBytes returns only once close has ended the stream.
            assertArrayEquals(bytes(0x1B, 0x40), in.readAllBytes());
        }
    }

    @Test
    public void connectPicksTheLinkByAddressAndRefusesWhatTheModelLacks() throws Exception {
        // The serial link opens this path like a file, so a plain file created there takes the
        // port's place and holds what was written.
        Path port = Paths.get("/dev/ttyMT1");
        Files.deleteIfExists(port);
        Files.createFile(port);
        try {
            PrinterController serial = new PrinterController("RG-E48");
            // The fields are path, baud, mode and hw, with a baud rate of 115200.
            assertEquals(1, serial.connect("/dev/ttyMT1:115200:1:1"));
            serial.write(bytes('O', 'K'), 0, 2);
            serial.close();
            // The file is read after close, so the written bytes are complete.
            assertArrayEquals(bytes('O', 'K'), Files.readAllBytes(port));
        } finally {
            Files.deleteIfExists(port);
        }
        // MPT-II has Bluetooth only; RG-X9 is not in the models' table: neither even dials
        assertEquals(0, new PrinterController("MPT-II").connect(address));
        assertEquals(0, new PrinterController("RG-X9").connect(address));
        // A short timeout keeps the check below to about 0.3 s.
        printer.setSoTimeout(300);
        // accept timing out shows neither refused controller opened a TCP connection.
        assertThrows(SocketTimeoutException.class, printer::accept);
    }

    @Test
    public void readAllJoinsASplitReplyAndWriteSendsFromTheOffset() throws Exception {
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(1, controller.connect(address));
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            // Offset 1 and count 2 skip the 'x', so only 'O' and 'K' go out.
            controller.write(bytes('x', 'O', 'K'), 1, 2);
            assertArrayEquals(bytes('O', 'K'), peer.getInputStream().readNBytes(2));
            // Sends the reply in two halves 1.5 s apart, longer than the link's 1 s read timeout.
            Executors.newSingleThreadExecutor().submit(() -> {
                peer.getOutputStream().write(bytes(1, 2));
                Thread.sleep(1500); // the first read waits 1 s, then returns the first half
                peer.getOutputStream().write(bytes(3, 4));
                return null;
            });
            byte[] reply = new byte[4];
            // readAll carries on after the first short read and returns once all 4 bytes are in,
            // well within 5000 ms.
            assertEquals(4, controller.readAll(reply, 5000));
            assertArrayEquals(bytes(1, 2, 3, 4), reply);
            controller.close();
        }
    }

    @Test
    public void handshakeFindsTheIdAfterOtherBytes() throws Exception {
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(1, controller.connect(address));
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            // no id sent yet, so none comes back
            assertEquals(1, controller.handshake(true, 1000));
            Executors.newSingleThreadExecutor().submit(() -> {
                byte[] asked = peer.getInputStream().readNBytes(11); // GS ( H 06 00 30 30, then the id
                // 21 bytes: 14 status bytes, two fixed bytes at indexes 14 and 15, and the 4 id
                // bytes at 16 to 19, with reply[20] left 0.
                byte[] reply = new byte[21];
                Arrays.fill(reply, 0, 14, (byte) 0x12); // status bytes came first
                reply[14] = 0x37;
                reply[15] = 0x22;
                // Copies bytes 7 to 10 of what was asked, the id that follows the 7-byte command,
                // so the reply echoes it.
                System.arraycopy(asked, 7, reply, 16, 4);
                peer.getOutputStream().write(reply);
                return null;
            });
            // A result of 2 shows the controller finds the echoed id behind the 14 leading status
            // bytes.
            assertEquals(2, controller.handshake(false, 3000));
            controller.close();
        }
    }

    @Test
    public void labelCallsOutOfTurnReturnZero() {
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(1, controller.connect(address));
        assertEquals(0, controller.addCommand("labelend", null, null)); // before beginLabel
        controller.beginLabel(false, 0, 0, 0, 0);
        controller.close();
        // Once the link is closed, finishPrint returns 0 even for a label begun while connected.
        assertEquals(0, controller.finishPrint(TransferMode.TM_NONE));
    }

    @Test
    public void aPairedPrinterWithoutANameIsFoundByItsAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled so the controller finds an active adapter.
        shadowOf(adapter).setEnabled(true);
        // The device has an address but no name, so only a match by address can find it.
        shadowOf(adapter).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        PrinterController controller = new PrinterController("MPT-II");
        assertEquals(1, controller.connect("00:11:22:33:44:55"));
        controller.close();
    }

    /** Attaches a supported USB printer (vendor 0x0483, product 0x5720) that the app may use. */
    static void attachUsbPrinter(UsbConfiguration... configurations) {
        // The USB link takes its context from AppHolder, so it is set here directly.
        AppHolder.context = RuntimeEnvironment.getApplication();
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0,
                null, null, "1.0", configurations, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true grants the app permission for the device, so connect is not refused for
        // lack of it.
        shadowOf(AppHolder.context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void aUsbPrinterWithoutAnInterfaceThatOpensIsNotConnected() {
        attachUsbPrinter(); // no interface, so none opens
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(0, controller.connect("usb"));
        controller.beginLabel(false, 0, 0, 0, 0);
        // finishPrint also returns 0 on a link that never connected.
        assertEquals(0, controller.finishPrint(TransferMode.TM_NONE));
    }

    /** Answers each bulk read with the next queued chunk (at most what is asked), then with 0 bytes. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowChunkedUsb extends ShadowUsbDeviceConnection {
        /**
         * Both fields are static, so queued chunks and the empty-reply count carry over between
         * tests in one run; emptyReplies is never reset.
         */
        static final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        static int emptyReplies;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes always report the full length as sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                return length;
            // Fails the test instead of letting a read loop spin forever on empty replies.
            if (chunks.isEmpty() && ++emptyReplies > 10)
                throw new AssertionError("still reading after 10 empty replies");
            byte[] chunk = chunks.isEmpty() ? new byte[0] : chunks.poll();
            // Any part of a chunk beyond length is dropped: chunk {4, 5, 6} with length 1 returns
            // only 4.
            int n = Math.min(chunk.length, length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            return n;
        }
    }

    /**
     * The shadow replaces UsbDeviceConnection for this test only.
     */
    @Test
    @Config(shadows = ShadowChunkedUsb.class)
    public void aUsbReplyInChunksFillsTheBufferAndEndsWhenNoMoreComes() {
        // Class 7 is the USB printer class, which lets the link pick this interface.
        UsbInterface bulk = new UsbInterface(0, 0, null, 7, 1, 2);
        // 0x81 has the IN direction bit set and 0x01 does not; both are bulk endpoints (type 2)
        // with 64-byte packets, giving one read and one write path.
        bulk.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { bulk });
        attachUsbPrinter(configuration);
        PrinterController controller = new PrinterController("RG-E48");
        assertEquals(1, controller.connect("usb"));
        byte[] reply = new byte[4];
        ShadowChunkedUsb.chunks.addAll(Arrays.asList(bytes(1, 2, 3), bytes(4, 5, 6)));
        // The first chunk fills reply[0] to reply[2]; the next chunk gives 4 and its 5 and 6 are
        // dropped, so the result is 4 bytes.
        assertEquals(4, controller.readAll(reply, 10));
        assertArrayEquals(bytes(1, 2, 3, 4), reply);
        ShadowChunkedUsb.chunks.clear();
        ShadowChunkedUsb.chunks.add(bytes(7, 8));
        // {7, 8} fills 2 of the 4 bytes, and the empty replies that follow end the read with 2
        // before the shadow's limit of 10.
        assertEquals(2, controller.readAll(reply, 10)); // then nothing more comes
    }
}

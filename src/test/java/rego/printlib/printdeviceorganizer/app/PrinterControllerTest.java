package rego.printlib.printdeviceorganizer.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import rego.printlib.export.TransferMode;
import rego.printlib.export.regoPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterControllerTest {
    ServerSocket printer;
    String address;

    @Before
    public void networkPrinter() throws Exception {
        regoPrinter.verify = true; // as after a verified connection
        printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        printer.setSoTimeout(5000);
        address = "127.0.0.1:" + printer.getLocalPort();
    }

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void aSlipArrivesByteForByte() throws Exception {
        regoPrinter rego = new regoPrinter(RuntimeEnvironment.getApplication());
        int handle = rego.CON_ConnectDevices("RG-E48", address, 200);
        assertTrue(handle > 0);
        byte[] slip = "Green Hills Academy\n\nTel: +250788123456\n\u00e9\n\n".getBytes("UTF-8");
        try (Socket peer = printer.accept()) {
            peer.setSoTimeout(5000);
            assertEquals(slip.length, rego.ASCII_PrintBuffer(handle, slip, slip.length));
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
                byte[] b = in.readNBytes(3);
                peer.getOutputStream().write(0x12);
                return b;
            });
            assertEquals(0, controller.readPrinterStatus());
            assertArrayEquals(bytes(0x10, 0x04, 0x01), asked.get());

            // page mode: beginLabel and addPageSize both send ESC L ESC W x y width height (low, high bytes); then FF
            controller.beginLabel(false, 384, 300, 10, 20);
            controller.addPageSize(384, 300, 10, 20);
            assertEquals(1, controller.finishPrint(TransferMode.TM_NONE));
            byte[] label = bytes(0x1B, 0x4C, 0x1B, 0x57, 10, 0, 20, 0, 0x80, 0x01, 0x2C, 0x01,
                    0x1B, 0x4C, 0x1B, 0x57, 10, 0, 20, 0, 0x80, 0x01, 0x2C, 0x01, 0x0C);
            assertArrayEquals(label, in.readNBytes(label.length));

            // the next label sends only its own commands (ESC @)
            controller.beginLabel(false, 0, 0, 0, 0);
            assertEquals(1, controller.finishPrint(TransferMode.TM_NONE));
            controller.close();
            assertArrayEquals(bytes(0x1B, 0x40), in.readAllBytes());
        }
    }

    @Test
    public void connectPicksTheLinkByAddressAndRefusesWhatTheModelLacks() throws Exception {
        Path port = Paths.get("/dev/ttyMT1");
        Files.deleteIfExists(port);
        Files.createFile(port);
        try {
            PrinterController serial = new PrinterController("RG-E48");
            assertEquals(1, serial.connect("/dev/ttyMT1:115200:1:1"));
            serial.write(bytes('O', 'K'), 0, 2);
            serial.close();
            assertArrayEquals(bytes('O', 'K'), Files.readAllBytes(port));
        } finally {
            Files.deleteIfExists(port);
        }
        // MPT-II has Bluetooth only; RG-X9 is not in the models' table: neither even dials
        assertEquals(0, new PrinterController("MPT-II").connect(address));
        assertEquals(0, new PrinterController("RG-X9").connect(address));
        printer.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, printer::accept);
    }
}

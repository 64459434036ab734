/*
 * Keeps a handle table of PrinterControllers. CON_ConnectDevices creates and connects a
 * controller, then stores it under the next handle. The write and close calls look the controller
 * up by that handle. The constructor stores the context in AppHolder, so a regoPrinter must exist
 * before the library needs that context.
 */
package rego.printlib.export;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rego.printlib.printdeviceorganizer.app.AppHolder;
import rego.printlib.printdeviceorganizer.app.PrinterController;

/**
 * The printer library's entry point. Each connected printer gets a handle (1, 2, ...) that the
 * other calls take.
 */
public class regoPrinter {
    /** Set once a printer has passed the device check; PrinterController reads and sets it. */
    public static boolean verify = false;

    /**
     * Maps each live handle to its controller; closing a handle removes it, so later calls with
     * that handle return 0.
     */
    private final Map<Integer, PrinterController> controllers = new HashMap<Integer, PrinterController>();
    /**
     * The counter only grows, so handles are never reused: connecting, closing and connecting
     * again gives the second printer handle 2.
     */
    private int lastHandle = 0;

    public regoPrinter(Context context) {
        // AppHolder.context is static, so the most recently created regoPrinter sets the context
        // for the whole library.
        AppHolder.context = context;
    }

    /**
     * Connects the printer model on port (a serial path "path:baud[:mode[:hw]]", "usb", "a.b.c.d:port"
     * or a Bluetooth name or address). Returns its handle, or 0 when the connection is refused.
     * timeout is not used: each kind of connection keeps its own.
     */
    public int CON_ConnectDevices(String model, String port, int timeout) {
        PrinterController controller = new PrinterController(model);
        // A refused connection takes no handle, so 0 never names a printer.
        if (controller.connect(port) != 1)
            return 0;
        lastHandle++;
        controllers.put(lastHandle, controller);
        return lastHandle;
    }

    /** Closes the printer behind handle and forgets it. Returns 0 for an unknown handle. */
    public int CON_CloseDevices(int handle) {
        // remove is used rather than get, so the handle is forgotten even when close reports
        // failure.
        PrinterController controller = controllers.remove(handle);
        if (controller == null)
            return 0;
        return controller.close();
    }

    /** Writes length bytes of data to the printer; returns what the write returns (0 for an unknown handle). */
    public int ASCII_PrintBuffer(int handle, byte[] data, int length) {
        PrinterController controller = controllers.get(handle);
        if (controller == null)
            return 0;
        // Writes from offset 0, so length must not exceed data.length.
        return controller.write(data, 0, length);
    }
}

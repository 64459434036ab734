/*
 * A single static field shared across the library; it stays null until a regoPrinter is
 * constructed.
 */
package rego.printlib.printdeviceorganizer.app;

import android.content.Context;

/**
 * The context the printer library uses (UsbPrinter reads it); regoPrinter fills it.
 */
public final class AppHolder {
    public static Context context;
}

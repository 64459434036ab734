/*
 * Base class for the printer links. Subclasses supply the device work through the abstract methods
 * and share the connected flag and the two streams. The final wrappers give callers one fixed set
 * of names that forward to those methods. clearBuffer drops stale input through whatever
 * inputStream the subclass has set.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link to a printer (serial, USB, Ethernet or Bluetooth). Subclasses do the device work;
 * PrinterController uses open, close, write, read and clearBuffer.
 */
public abstract class PrinterConnection {
    /**
     * Set by subclasses; false until a connect succeeds.
     */
    protected boolean connected;
    /**
     * Assigned by a subclass when it connects; clearBuffer returns at once while this is null.
     */
    protected InputStream inputStream;
    protected OutputStream outputStream;

    /** Returns 1 when connected, 0 otherwise. */
    public abstract int connect(String params);

    public abstract int read(byte[] b);

    public abstract int readFully(byte[] b, int count);

    public abstract int writeBytes(byte[] b, int off, int count);

    public abstract boolean isConnected();

    public abstract int disconnect();

    /**
     * Final, so every link is opened, written and closed through the same entry points while
     * subclasses change only the abstract methods.
     */
    public final int open(String params) {
        return connect(params);
    }

    /**
     * Called without arguments. It is declared varargs only because SerialPort has its own
     * static native close(), which a plain close() here would clash with.
     */
    public final int close(int... unused) {
        return disconnect();
    }

    public final int write(byte[] b, int off, int count) {
        return writeBytes(b, off, count);
    }

    /**
     * Differs from read(byte[]) in waiting for up to count bytes, where read(b) takes a single
     * batch.
     */
    public final int read(byte[] b, int count) {
        return readFully(b, count);
    }

    /** Reads and drops whatever input is already waiting, using buffer as scratch space. */
    public final void clearBuffer(byte[] buffer) {
        if (inputStream == null)
            return;
        try {
            // available counts only bytes that can be read without blocking, so the drain never
            // waits for new data; a read of zero or less also ends the loop.
            while (inputStream.available() > 0) {
                if (inputStream.read(buffer, 0, buffer.length) <= 0)
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Implements PrinterConnection over a TCP socket. connect parses host and port and opens the
 * socket with a 2 s connect timeout and a 1 s read timeout, then keeps its streams. The read
 * methods turn timeouts and errors into short counts. writeBytes flushes every write, and
 * disconnect closes and forgets the socket. The connected flag guards every call, so the streams
 * are never used before connect succeeds or after disconnect.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP link to a network printer. params is "a.b.c.d:port".
 */
public final class EthernetPrinter extends PrinterConnection {
    /**
     * Milliseconds; connect gives up when the host has not answered within 2 s.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    /**
     * Each blocking read waits at most 1 s, so readFully returns whatever arrived before the first
     * 1 s gap.
     */
    private static final int READ_TIMEOUT = 1000;

    private Socket socket;

    public EthernetPrinter() {
        connected = false;
    }

    @Override
    public final int connect(String params) {
        // A second connect on a live link keeps that link and reports success without dialing
        // again.
        if (connected)
            return 1;
        try {
            // Only the first two colon-separated fields are used, and both are trimmed before use.
            String[] args = params.split(":");
            socket = new Socket();
            socket.connect(new InetSocketAddress(args[0].trim(), Integer.parseInt(args[1].trim())), CONNECT_TIMEOUT);
            // Set after connecting, so it limits reads, not the connect itself.
            socket.setSoTimeout(READ_TIMEOUT);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connected = true;
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException also covers a port that is not a number or out of range.
            disconnect();
            // disconnect has already closed the half-made socket, so a failed attempt leaves
            // connected false and socket null.
            return 0;
        }
    }

    @Override
    public final int read(byte[] b) {
        if (!connected)
            return 0;
        try {
            // One read of whatever has come, waiting at most the read timeout.
            int n = inputStream.read(b, 0, b.length);
            // End of stream (-1) is reported as 0, the same as a timeout, so callers cannot tell a
            // closed link from silence.
            return n < 0 ? 0 : n;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Reads until count bytes have come or no more arrive within the read timeout. */
    @Override
    public final int readFully(byte[] b, int count) {
        int readByte = 0;
        if (!connected)
            return 0;
        try {
            // Each read fills b from readByte onward: with count 4, two bytes followed by 1 s of
            // silence return 2, with b[0] and b[1] filled.
            while (readByte < count) {
                int n = inputStream.read(b, readByte, count - readByte);
                if (n < 0)
                    break;
                readByte += n;
            }
        } catch (SocketTimeoutException e) {
            // nothing more within the timeout: return what came
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A timeout ends the loop but keeps the bytes already read.
        return readByte;
    }

    @Override
    public final int writeBytes(byte[] b, int off, int count) {
        if (!connected)
            return 0;
        try {
            outputStream.write(b, off, count);
            // Flushing pushes the bytes to the socket at once instead of waiting for a buffer to
            // fill.
            outputStream.flush();
            // OutputStream.write either writes every byte or throws, so a normal return means the
            // full count went out.
            return count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    @Override
    public final int disconnect() {
        // Cleared first, so the link is marked down even when close fails.
        connected = false;
        if (socket == null)
            return 1;
        try {
            socket.close();
            return 1;
        } catch (IOException e) {
            return 0;
        } finally {
            // Forgotten in every case, so the next connect builds a fresh socket.
            socket = null;
        }
    }
}

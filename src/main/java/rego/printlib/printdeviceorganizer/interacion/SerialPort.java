/*
 * Opens a serial device node through a native library and wraps the returned file descriptor in
 * Java streams. connect parses a "path:baud[:mode[:flow]]" string and, in mode 1, uses su to make
 * the node readable and writable before the native open. readFully polls in 10 ms steps,
 * writeBytes writes only while connected, and disconnect calls the native close.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort extends PrinterConnection {
    static {
        // Runs when the class is first initialized. The native open and close need this library.
        System.loadLibrary("serialportprinter");
    }
    private static native FileDescriptor open(String path, int baudrate, int flags, int enHWControl );
    private static native void close();

    private static String shellQuote(String s) {
        // Wraps the text in single quotes and turns each ' into '\'' so the path reaches chmod as
        // one literal word. For example, a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    public final int connect(String params){
        connected = false;
        // Example: "/dev/ttyS1:9600" gives path and baud. A missing baud part throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException, and
        // neither is caught here.
        String []args=params.split(":");
        if(args==null)
            return 0;
        File device=new File(args[0]);
        int baudRate=Integer.parseInt(args[1].trim());
        // Defaults: "/dev/ttyS1:115200" gives mode 1 and enHW 2. enHW is read only when there are
        // exactly four parts, so three or five parts keep 2.
        int open_mode=args.length>=3?Integer.parseInt(args[2].trim()):1;
        int enHW=args.length==4?Integer.parseInt(args[3].trim()):2;

        // Only mode 1 tries to change permissions. Other modes go straight to the native open.
        if(open_mode==1) {
            if (!device.canRead() || !device.canWrite()) {
                // gain read/write access to the device node through su
                try {
                    Process su = Runtime.getRuntime().exec("/system/bin/su");
                    String cmd = "chmod 777 " + shellQuote(device.getAbsolutePath()) + "\n"
                                    + "exit\n";
                    su.getOutputStream().write(cmd.getBytes());
                    // The stream is buffered: closing it sends the command and ends su's input.
                    su.getOutputStream().close();
                    int suExit = su.waitFor();
                    // su has ended; destroy releases its remaining streams.
                    su.destroy();
                    // Fails if su exits non-zero or if the node is still not both readable and
                    // writable afterwards.
                    if ((suExit != 0) || !device.canRead() || !device.canWrite()) {
                        throw new SecurityException();
                    }
                } catch (Exception e) {
                    // This catch also receives the SecurityException thrown just above, so every
                    // failure here reaches the caller as a SecurityException instead of a 0
                    // result.
                    e.printStackTrace(); throw new SecurityException();
                }
            }
        }

        FileDescriptor descriptor;
        // Flags are always 0. The parsed mode only decides whether the su step runs.
        descriptor=open(device.getAbsolutePath(),baudRate,0,enHW);
        if(descriptor==null)
            return 0;
        // Both streams use the same descriptor.
        inputStream=new FileInputStream(descriptor);
        outputStream=new FileOutputStream(descriptor);

        connected =true;

        return 1;
    }
    @Override
    public final int read(byte[] b){
        // Always returns 0 for this connection type, so data is read only through readFully.
        return 0;
    }

    @Override
    public final int readFully(byte[] b,int count) {
        // Keeps reading until count bytes arrive or the port stays idle. wc is never reset, so the
        // idle waits add up to about 100 ms per call. For example, with count 8, chunks of 5 and 3
        // return 8.
        int readByte = 0;
        int available = 0;
        int wc = 0;
        int dataReq = count;
        try {
            do {
                available = inputStream.available();
                if (available == 0 && wc < 10) {
                    Thread.sleep(10);
                    wc++;
                } else if (available == 0)
                    break;
                else {
                    // Each read asks only for the bytes still missing and places them at readByte.
                    readByte += inputStream.read(b, readByte, dataReq - readByte);
                    if (readByte == dataReq)
                        break;
                }
            }while (true);
        } catch (IOException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return readByte;
    }
    @Override
    public final int writeBytes(byte[] b,int off,int count) {
        // Stays 0 when not connected or when the write throws, and becomes count only after a
        // successful write.
        int dataReq = 0;
        if(connected) {
            try {
                    outputStream.write(b, off, count);
                    dataReq = count;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dataReq;
    }
    @Override
    public final boolean isConnected(){
        return connected;
    }
    @Override
    public final int disconnect(){
        // Runs the native close even when not connected, and always returns 1.
        close();
        connected = false;
        return 1;
    }
}

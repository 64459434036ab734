/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and exposes that link through the
 * PrinterConnection methods. connect finds the device by name or address, opens the socket, stores
 * its streams in the inherited inputStream and outputStream fields, and sets connected. read and
 * readFully poll available() in 100 ms steps up to 10 times, roughly one second, before giving up,
 * and writeBytes writes straight to the stream. The adapter field is static and shared by every
 * instance, and isAdapterReady fills it on first use.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public final class BluetoothPrinter extends PrinterConnection {
    /**
     * Service record UUID used to create the RFCOMM socket in connect.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Shared by all instances. It stays null until isAdapterReady runs, and stays null on a device
     * without Bluetooth.
     */
    private static BluetoothAdapter adapter=null;

    private BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothPrinter(){
        connected =false;
        // Called to fill the shared adapter. The enabled flag it returns is ignored here, so
        // connect checks it again.
        isAdapterReady();
    }
    /**
     * Reads the default adapter each call and adds one "NAME,ADDR;" string per bonded device. It
     * returns an empty list when there is no adapter.
     */
    public static ArrayList listPairedDevices(){ // return format : "DEVICE_NAME,MAC_ADDRESS;"
        BluetoothAdapter bm=BluetoothAdapter.getDefaultAdapter();
        ArrayList l=new ArrayList();
        if(bm!=null) {
            Set<BluetoothDevice> bondedDevices = bm.getBondedDevices() ;
            for(BluetoothDevice dev:bondedDevices){
                l.add(dev.getName()+","+dev.getAddress()+";");
            }
        }
        return l;
    }
    private static boolean isAdapterReady(){
        if(BluetoothPrinter.adapter==null)
            BluetoothPrinter.adapter=BluetoothAdapter.getDefaultAdapter();
        // False when there is no adapter, otherwise whether Bluetooth is switched on.
        return BluetoothPrinter.adapter!=null?BluetoothPrinter.adapter.isEnabled():false;
    }

    @Override
    public final int connect(String params) {
        // Stays 0 on every failure path and becomes 1 only after socket.connect succeeds.
        int status = 0;
        // A repeat call while connected returns 1 without opening a second socket.
        if(connected)
            return 1;
        String deviceAdress = null;
        try {
            if (adapter != null) {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    for (BluetoothDevice dev : bondedDevices) {
                        // params must be non-null. It matches a device's name or its address, both
                        // ignoring case, and the first bonded device that matches is used.
                        if(params.equalsIgnoreCase(dev.getName()) || dev.getAddress().equalsIgnoreCase(params)){  deviceAdress = dev.getAddress();
                            break;
                        }
                    }
                }
            }
            // A missing match, including a null adapter, is raised as an IOException so it shares
            // the return-0 path with socket creation errors.
            if(deviceAdress==null)
                throw new IOException();
            if(!isAdapterReady())
                throw new IOException();
            device=adapter.getRemoteDevice(deviceAdress);
            socket= device.createRfcommSocketToServiceRecord(SPP_UUID);

        } catch (IllegalArgumentException e) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address.
            return status;
        } catch (IOException e) {
            return status;
        }
        finally{
            // Runs on every path out of the try, so any discovery in progress is cancelled before
            // socket.connect, because discovery slows a connection attempt.
            if(adapter!=null)
                adapter.cancelDiscovery();
        }
        try {
            // Blocks until the remote accepts or fails. A failure closes the socket, leaves
            // connected false and returns 0.
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            connected = true;
            status = 1;
        }catch(IOException e){
            try { socket.close(); } catch (IOException closeError) { }
        }
        return status;
    }


    @Override
    public final int read(byte[] b){
        int readByte = 0;
        int available = 0;
        int wc = 0;
        try {
            do {
                available = inputStream.available();
                if (available == 0 && wc < 10) {
                    Thread.sleep(100);
                    wc++;
                } else if (available == 0)
                    break;
                else {
                    readByte = inputStream.read(b, 0, b.length);
                    break;
                }
            }while (true);
        } catch (IOException e) {
            // the link is down
            disconnect();
        } catch (InterruptedException e) {
            // An interrupt ends the wait and returns 0 while the link stays open.
            e.printStackTrace();
        }
        return readByte;
    }

    @Override
    public final int readFully(byte[] b,int count){// returns after the first chunk that arrives, 0 on timeout
        int readByte = 0;
        int available = 0;
        int wc = 0;
        int datareq = count;
        try {
            do {
                available = inputStream.available();
                if (available == 0 && wc < 10) {
                    Thread.sleep(100);
                    wc++;
                } else if (available == 0)
                    return 0;
                else {
                    // count only caps the chunk. With count 64 and 20 bytes waiting, 20 is
                    // returned.
                    int read = inputStream.read(b, readByte, datareq - readByte);
                    readByte += read;
                    if (readByte == read)
                        return readByte;
                }
            }while (true);
        } catch (IOException e) {
            // the link is down
            disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O error, which has already closed the link, or after an
        // interrupt.
        return 0;
    }

    @Override
    public final int writeBytes(byte[] b,int off,int count){
        try {
            outputStream.write(b, off, count);
            return count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public final boolean isConnected(){
        return connected;
    }

    @Override
    public final int disconnect(){
        try {
            if(connected) {
                socket.close();
                connected = false;
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
}

/*
 * Drives a USB printer through the Android USB host API. findDevice picks an attached device whose
 * ids PrinterModels accepts and checks permission. connect then records the IN and OUT endpoints,
 * opens the device and claims an interface. Reads send a vendor control request and then bulk-read
 * from the IN endpoint, and writes send 50-byte bulk chunks to the OUT endpoint. The manager,
 * device, connection and endpoints are instance state set in connect and used by every later call,
 * so connect must succeed first.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import rego.printlib.printdeviceorganizer.app.AppHolder;

public final class UsbPrinter extends PrinterConnection{
    private UsbManager usbManager=null;
    private UsbDevice usbDevice=null;
    private UsbDeviceConnection connection;

    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    /**
     * Passed to claimInterface so the interface is claimed even if a kernel driver holds it.
     */
    private boolean forceClaim=true;

    /**
     * Returns 1 only when a supported device is attached and permission is already granted; it
     * never asks for permission. usbDevice is set even when permission is missing.
     */
    private final int findDevice(){
        boolean exist=false;
        boolean isSupported=false;
        // AppHolder.context must be set before connect is called.
        usbManager=(UsbManager)AppHolder.context.getSystemService(Context.USB_SERVICE);
        if(usbManager==null)
            return 0;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if(!deviceList.isEmpty()){
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device;
            while(deviceIterator.hasNext()){
                device = deviceIterator.next();
                // With several supported devices attached, the one chosen depends on HashMap
                // iteration order.
                if(PrinterModels.isSupported(device.getVendorId(),device.getProductId())){
                    exist=true;
                    usbDevice=device;
                    break;
                }
            }
        }
        if(exist && usbManager.hasPermission(usbDevice)){
            isSupported=true;
        }
        return isSupported?1:0;
    }

    @Override
    public final int connect(String params) { // force claim true
        int st=0;
        if(findDevice()==0)
            return 0;
        UsbDevice dev=usbDevice;
        if (dev != null) {
            int interfaceCount = dev.getInterfaceCount();
            // Endpoints are kept by direction. If an interface has several of one direction, the
            // last one scanned wins.
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface iface = usbDevice.getInterface(i);
                int endpointCount = iface.getEndpointCount();
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint endpoint = iface.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                        inEndpoint = endpoint;
                    else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                        outEndpoint = endpoint;
                }
                // The device is opened after each interface's endpoints are recorded, and the
                // first success ends the loop. So normally only interface 0 is scanned and
                // claimed, and the next interface is tried only when openDevice returns null.
                connection = usbManager.openDevice(dev);
                if (connection != null) {
                    // The claim result is ignored, so st becomes 1 whenever the device opened.
                    connection.claimInterface(iface, forceClaim);
                    st = 1;
                    connected =true;
                    break;
                }

            }
        }
        // Also sets connected to false when no interface could be opened.
        connected =(st==1);
        return st;
    }

    @Override
    public final int read(byte[] b){ int len=b.length;
        byte []buff=new byte[len];
        connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x03, len, 0,b, len,1000);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int rbs=connection.bulkTransfer(inEndpoint, buff, buff.length, 1000);
        for(int i=0;i<rbs;i++)
            b[i]=buff[i];
        return rbs;
    }

    @Override
    public final int readFully(byte[] b,int count){
        byte []buff=new byte[count];
        // Same vendor request as read, sized by count.
        connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x03, count, 0,b, count,1000);
        int dataCollected=0;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int rbs;
        do{
            // Each bulk read asks for the bytes still missing and appends them at dataCollected.
            // The loop stops when a read brings nothing (0 or -1) or once count bytes are gathered.
            rbs=connection.bulkTransfer(inEndpoint, buff, count-dataCollected, 1000);
            if(rbs<=0)
                break;
            // buff always refills from index 0, so its k-th byte goes to b[dataCollected+k]. For
            // example, with count 10, reads of 6 then 4 fill b[0..5] then b[6..9] and return 10.
            for(int i=dataCollected,k=0;i<rbs+dataCollected;i++) {
                b[i] = buff[k++];
            }
            dataCollected+=rbs;
            if(dataCollected==count)
                break;
        }while(true);
        return dataCollected;
    }

    @Override
    public final int writeBytes(byte[] b,int off,int byteCount){
        // Chunk size. For example, 120 bytes go out as 50, 50 and 20. With 0 bytes, one empty
        // transfer is attempted and 0 is returned.
        int stp=50;
        int count=byteCount;
        do{
            int len=stp;
            if(count<=stp)
                len=count;
            byte []txb=new byte[len];
            // Copies the chunk into its own array because this bulkTransfer form sends from index
            // 0.
            for(int i=off;i<off+len;i++)
                txb[i-off]=b[i];
            int tbr=connection.bulkTransfer(outEndpoint, txb, len, 1000);
            if(tbr<=0){// failed to send
                break;
            }
            // Advances by what was actually sent, so a short transfer is resent from that point on
            // the next pass.
            off+=tbr;
            count-=tbr;
            if(count==0) // all data sent
                break;
        }while(true);
        // Returns the number of bytes sent.
        return byteCount-count;
    }

    @Override
    public final boolean isConnected(){
        return connected;
    }


    @Override
    public final int disconnect(){
        // connected is cleared before the release, so isConnected is already false during it.
        boolean wasConnected=connected;
        this.connected =false;
        if (connection != null && wasConnected) {
            // Releases every interface of the device, not only the one claimed. Both paths return
            // 1.
            int interfaceCount = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface iface = usbDevice.getInterface(i);
                connection.releaseInterface(iface);
            }
            connection.close();
            connected =false;
            return 1;
        }
        return 1;
    }
}

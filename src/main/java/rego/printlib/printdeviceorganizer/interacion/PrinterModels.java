/*
 * Holds the USB vendor and product id pairs that UsbPrinter accepts, and checks a device's ids
 * against them.
 */
package rego.printlib.printdeviceorganizer.interacion;

public final class PrinterModels {

    private static int[][] SUPPORTED_IDS={{0x067b,0x2303},{0x0FE6,0x811E},{0x0483,0x5720}};

    static {
        String[] supportedModels={"MPT-II","MPT-III","RG-E48","E48","RG-E80","E80","RG-E112","E112","RG-POS88V","POS88V","EPT-561"};
    }

    /**
     * Scans the three pairs in order. Both ids must match within the same pair, so a vendor id
     * paired with another pair's product id is rejected.
     */
    public static boolean isSupported(int vID,int pID){
        boolean res=false;
        for(int i=0;i<3;i++)
            if(SUPPORTED_IDS[i][0]==vID && SUPPORTED_IDS[i][1]==pID){
                res=true;
                break;}
        return res;
    }
}

/*
 * Each mode carries a fixed integer code from 0 to 2, which getCode returns for calls that take a
 * code.
 */
package rego.printlib.export;

/**
 * How PrinterController.finishPrint sends the command list.
 */
public enum TransferMode {
    TM_NONE(0),
    TM_DT_V1(1),
    TM_DT_V2(2);

    private final int code;

    TransferMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

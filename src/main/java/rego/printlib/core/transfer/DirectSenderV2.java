/*
 * Same behaviour as CommandSender; only the constructor is added, and it forwards both arguments.
 */
package rego.printlib.core.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * The sender for TransferMode.TM_DT_V2; it writes the commands as CommandSender does.
 */
public class DirectSenderV2 extends CommandSender {
    public DirectSenderV2(PrinterConnection connection, ArrayList commands) {
        super(connection, commands);
    }
}

/*
 * Adds nothing to CommandSender: the constructor passes the connection and list through, and send
 * works unchanged.
 */
package rego.printlib.core.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * The sender for TransferMode.TM_DT_V1; it writes the commands as CommandSender does.
 */
public class DirectSenderV1 extends CommandSender {
    public DirectSenderV1(PrinterConnection connection, ArrayList commands) {
        super(connection, commands);
    }
}

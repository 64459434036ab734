/*
 * Keeps CommandSender's in-order send unchanged; the constructor only passes the connection and
 * command list through.
 */
package rego.printlib.core.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * The sender for TransferMode.TM_NONE; it writes the commands as CommandSender does.
 */
public class DefaultSender extends CommandSender {
    public DefaultSender(PrinterConnection connection, ArrayList commands) {
        super(connection, commands);
    }
}

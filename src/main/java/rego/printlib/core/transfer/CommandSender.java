package rego.printlib.core.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * Sends a list of commands (each a byte[]) over a printer connection, in order.
 */
public abstract class CommandSender {
    private final PrinterConnection connection;
    private final ArrayList commands;

    protected CommandSender(PrinterConnection connection, ArrayList commands) {
        this.connection = connection;
        this.commands = commands;
    }

    /**
     * Writes every command; returns 1 when all were written in full, 0 otherwise. The callers
     * pass 0 for flags and no other value is defined.
     */
    public int send(int flags) {
        for (Object item : commands) {
            byte[] command = (byte[]) item;
            if (connection.write(command, 0, command.length) != command.length)
                return 0;
        }
        return 1;
    }
}

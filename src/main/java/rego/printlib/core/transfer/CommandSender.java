/*
 * Base class for the transfer-mode senders. It holds one connection and the caller's command list,
 * and send drains that list from front to back. Each command is removed only after a full write,
 * so calling send again resumes at the command that failed. flags is never read.
 */
package rego.printlib.core.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * Sends a list of commands (each a byte[]) over a printer connection, in order.
 */
public abstract class CommandSender {
    private final PrinterConnection connection;
    /**
     * This is the caller's own list, not a copy, so the caller sees it shrink as send empties it.
     */
    private final ArrayList commands;

    protected CommandSender(PrinterConnection connection, ArrayList commands) {
        this.connection = connection;
        this.commands = commands;
    }

    /**
     * Writes the commands in order, taking each off the list once it is written in full, so a
     * print sends each command once. Returns 1 when the list is empty, 0 when a write falls short
     * (the rest stays for the next send). The callers pass 0 for flags and no other value is defined.
     */
    public int send(int flags) {
        while (!commands.isEmpty()) {
            byte[] command = (byte[]) commands.get(0);
            // A short write leaves the command at the head of the list, and the next send writes
            // that command again from its first byte.
            if (connection.write(command, 0, command.length) != command.length)
                return 0;
            commands.remove(0);
        }
        return 1;
    }
}

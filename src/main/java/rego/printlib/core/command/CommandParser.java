/*
 * Turns a command id into bytes by looking up its hex string in the command table and parsing it
 * with ByteConverter, then appends the caller's data. buildCommand adds one-byte params and then
 * two texts. buildListCommand adds a mixed list of byte arrays, texts and single bytes. Both
 * return null for an id that is not in the table, and the model argument never changes the result.
 */
package rego.printlib.core.command;

import com.common.util.ByteConverter;

import rego.printlib.config.ConfigReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Builds printer commands from the ESC/POS command table, commands.properties, shipped beside
 * this class. One table serves every model, so model is not used to pick the bytes.
 */
public class CommandParser {
    /**
     * Loaded once at class initialization through ConfigReader.table; an unreadable table makes
     * this class fail to initialize.
     */
    private static final Properties commands = ConfigReader.table(CommandParser.class, "commands.properties");

    /** The command's bytes, then params, then ext1 and ext2; null for an unknown id. */
    public byte[] buildCommand(String model, String id, Integer[] params, String ext1, String ext2) {
        byte[] command = lookup(id);
        if (command == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The table bytes go first so that the params follow as the command's arguments: a command
        // "1B 61" with params {1} yields {0x1B, 0x61, 0x01}.
        out.write(command, 0, command.length);
        if (params != null) {
            // each param is one byte (its low 8 bits); callers split wider values into low, high
            for (Integer param : params)
                out.write(param);
        }
        // ext1 is written before ext2, and each is skipped when null.
        append(out, ext1);
        append(out, ext2);
        return out.toByteArray();
    }

    /** The command's bytes, then each item of data (byte[], String or Integer), then ext; null for an unknown id. */
    public byte[] buildListCommand(String model, String id, ArrayList data, String ext) {
        byte[] command = lookup(id);
        if (command == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command, 0, command.length);
        if (data != null) {
            for (Object item : data) {
                // Null items and items of any other type are skipped without notice.
                if (item instanceof byte[]) {
                    byte[] bytes = (byte[]) item;
                    out.write(bytes, 0, bytes.length);
                } else if (item instanceof String)
                    append(out, (String) item);
                else if (item instanceof Integer)
                    out.write((Integer) item);
            }
        }
        // ext always comes after every list item.
        append(out, ext);
        return out.toByteArray();
    }

    /**
     * Writes nothing for null text, so optional trailers need no check at the call site.
     */
    private static void append(ByteArrayOutputStream out, String text) {
        if (text == null)
            return;
        // platform default charset, as the app encodes its print text
        byte[] bytes = text.getBytes();
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] lookup(String id) {
        // A missing id gives null, which both builders return as their own result; a present id is
        // parsed anew on every call.
        String hex = commands.getProperty(id);
        return hex == null ? null : ByteConverter.toBytes(hex);
    }
}

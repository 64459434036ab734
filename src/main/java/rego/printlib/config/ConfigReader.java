package rego.printlib.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a printer model's settings from the models' table, printers.properties, shipped beside
 * this class. Keys are "MODEL.key", e.g. "RG-E48.interface".
 */
public class ConfigReader {
    private static Properties printers;

    /** The table to read; PT_CONFIG (the printer models' table) is the only one. */
    public ConfigType type;

    /** Returns the value, or "" when the model or the key is not in the table. */
    public String read(String model, String key) {
        return table().getProperty(model + "." + key, "").trim();
    }

    private static synchronized Properties table() {
        if (printers == null) {
            Properties p = new Properties();
            InputStream in = ConfigReader.class.getResourceAsStream("printers.properties");
            if (in == null)
                throw new IllegalStateException("printers.properties is missing");
            try {
                p.load(in);
                in.close();
            } catch (IOException e) {
                throw new IllegalStateException("printers.properties is unreadable", e);
            }
            printers = p;
        }
        return printers;
    }
}

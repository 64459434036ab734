/*
 * Looks up per-model printer settings. The static table is loaded once when the class initializes.
 * read joins model and key with a dot and returns the trimmed value, or "" for a missing entry.
 * The static table method also loads other classes' resources, such as CommandParser's.
 */
package rego.printlib.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a printer model's settings from the models' table, printers.properties, shipped beside
 * this class. Keys are "MODEL.key", e.g. "RG-E48.interface".
 */
public class ConfigReader {
    private static final Properties printers = table(ConfigReader.class, "printers.properties");

    /** The table to read; PT_CONFIG (the printer models' table) is the only one. */
    public ConfigType type;

    /** Returns the value, or "" when the model or the key is not in the table. */
    public String read(String model, String key) {
        // Trimming removes the trailing whitespace that Properties keeps in a value.
        return printers.getProperty(model + "." + key, "").trim();
    }

    /** Loads a table that ships beside owner's class. */
    public static Properties table(Class<?> owner, String name) {
        Properties p = new Properties();
        try (InputStream in = owner.getResourceAsStream(name)) {
            p.load(in);
        } catch (IOException e) {
            // When this runs for a static field, the exception surfaces as
            // ExceptionInInitializerError and the class cannot be used.
            throw new IllegalStateException(name + " is unreadable", e);
        }
        return p;
    }
}

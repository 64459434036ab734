/*
 * A single-constant enum naming the table that a ConfigReader's type field selects.
 */
package rego.printlib.config;

/**
 * The tables ConfigReader can read. PT_CONFIG is the printer models' table.
 */
public enum ConfigType {
    PT_CONFIG
}

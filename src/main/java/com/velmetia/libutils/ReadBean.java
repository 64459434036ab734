/*
 * Holds the settings that readConfig produced. A ReadBean wraps one PrintBean, whose constructor
 * fixes the power switch type, the baud rate (braut), the GPIO line list and the serial port path.
 * Getters read them back and there are no setters.
 */
package com.velmetia.libutils;

import java.util.List;

/**
 * The terminal's settings as ConfigUtils reads them.
 */
public class ReadBean {
    private final PrintBean print;

    public ReadBean(PrintBean print) {
        this.print = print;
    }

    public PrintBean getPrint() {
        return print;
    }

    /** The printer's power switch (type and GPIO lines), serial port and baud rate. */
    public static class PrintBean {
        private final String powerType;
        private final int braut;
        private final List<Integer> gpio;
        private final String serialPort;

        public PrintBean(String powerType, int braut, List<Integer> gpio, String serialPort) {
            this.powerType = powerType;
            this.braut = braut;
            // The list is stored as given, not copied, so later changes the caller makes to it
            // show through getGpio.
            this.gpio = gpio;
            this.serialPort = serialPort;
        }

        public String getPowerType() {
            return powerType;
        }

        public int getBraut() {
            return braut;
        }

        public List<Integer> getGpio() {
            return gpio;
        }

        public String getSerialPort() {
            return serialPort;
        }
    }
}

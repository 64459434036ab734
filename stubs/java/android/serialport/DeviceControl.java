package android.serialport;

import java.io.IOException;

/**
 * Stand-in for the terminal's printer power switch (the terminal's own library, absent off the
 * terminal). It switches no hardware; it only keeps whether the printer's power is on.
 */
public class DeviceControl {
    private boolean powerOn = false;

    /** powerType and gpio name the terminal's switch; the stand-in has none to drive. */
    public DeviceControl(String powerType, int[] gpio) {
    }

    public void PowerOnDevice() throws IOException {
        powerOn = true;
    }

    public void PowerOffDevice() throws IOException {
        powerOn = false;
    }
}

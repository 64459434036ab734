/*
 * Produces a blank raster label. create scales the requested size by the stretch factors and
 * rounds it to whole dots. build writes a GS v 0 header for that size followed by all-zero image
 * bytes, and buildWithStart puts ESC @ in front of that. sendDirect writes build's bytes to a
 * connection, and the type argument never changes the output.
 */
package rego.printlib.core.graphic;

import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;

/**
 * Stand-in for the printer library's label renderer: it renders a blank label. build gives a
 * blank raster image of the label's size as an ESC/POS GS v 0 command, the same for every
 * graphics type.
 */
public class LabelGraphic {
    private final int widthDots;
    private final int heightDots;

    private LabelGraphic(int widthDots, int heightDots) {
        this.widthDots = widthDots;
        this.heightDots = heightDots;
    }

    /** A label of width x height dots, each scaled by its stretch factor. */
    public static LabelGraphic create(int width, int height, float stretchX, float stretchY) {
        // Math.round rounds half up: 100 dots at stretch 1.5 gives 150, and 101 at 1.5 gives
        // 151.5, which rounds to 152.
        return new LabelGraphic(Math.round(width * stretchX), Math.round(height * stretchY));
    }

    /** GS v 0 m xL xH yL yH, then (x * y) zero bytes: x bytes per row (8 dots each), y rows. */
    public byte[] build(int type) {
        // Rounds the width up to whole bytes: 384 dots gives 48 bytes and 385 gives 49, with the
        // last byte's spare bits left zero.
        int rowBytes = (widthDots + 7) / 8;
        // The 8 header bytes come first and Java zero-fills the rest, which forms the blank image;
        // 384 x 300 dots gives 8 + 48 * 300 = 14408 bytes.
        byte[] command = new byte[8 + rowBytes * heightDots];
        command[0] = 0x1D;
        command[1] = 'v';
        command[2] = '0';
        // m = 0 selects the normal density mode of GS v 0.
        command[3] = 0;
        // Sizes go low byte first: 48 bytes per row gives xL 48 and xH 0, and 300 rows gives yL 44
        // (0x2C) and yH 1.
        command[4] = (byte) (rowBytes % 256);
        command[5] = (byte) (rowBytes / 256);
        command[6] = (byte) (heightDots % 256);
        command[7] = (byte) (heightDots / 256);
        return command;
    }

    /** ESC @ (initialize), then the image. */
    public byte[] buildWithStart(int type) {
        byte[] image = build(type);
        byte[] command = new byte[2 + image.length];
        // ESC @ resets the printer's modes before the image arrives.
        command[0] = 0x1B;
        command[1] = '@';
        System.arraycopy(image, 0, command, 2, image.length);
        return command;
    }

    /**
     * Writes the image straight to the connection; PrinterController does this for graphics
     * type 5. transferMode is the TransferMode code, which a blank image does not need.
     */
    public void sendDirect(PrinterConnection connection, int transferMode) {
        // The 5 has no effect here because build does not read its type.
        byte[] image = build(5);
        connection.write(image, 0, image.length);
    }
}

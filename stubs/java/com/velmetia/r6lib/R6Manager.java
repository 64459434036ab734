package com.velmetia.r6lib;

/**
 * Stand-in for the terminal's card reader library (R6, Mifare), which exists only on the terminal.
 * A run or test holds a card to the reader with holdCard(uid) and takes it away with
 * holdCard(null). With readerPresent false it acts as a phone without the reader: like the real
 * library there, getting an instance throws UnsatisfiedLinkError, so the screens use the phone's NFC.
 * initResult is what opening the reader (InitDev) answers: 0, or another value for a reader that fails to open.
 */
public class R6Manager {

    public enum CardType { MIFARE }

    public static volatile boolean readerPresent = true;
    public static volatile int initResult = 0;
    private static volatile byte[] card;

    public static void holdCard(byte[] uid) {
        card = uid;
    }

    public static IMifareManager getMifareInstance(CardType type) {
        if (!readerPresent)
            throw new UnsatisfiedLinkError("no card reader library on this device");
        return new Mifare();
    }

    /** The reader answers the search with the UID of the card in its field, or null; other calls are not served. */
    private static class Mifare implements IMifareManager {
        public int InitDev() { return initResult; }
        public void ReleaseDev() { }
        public byte[] SearchCard() { return card == null ? null : card.clone(); }
        public int AuthenticationCardByKey(int secnr, byte[] key, int crdtype, byte[] snr) { return -1; }
        public int HaltCard() { return -1; }
        public byte[] ReadBlock(int snr) { return null; }
        public int WriteBlock(int snr, byte[] data) { return -1; }
        public int WriteBlockValue(int snr, int value) { return -1; }
        public int[] ReadBlockValue(int snr) { return null; }
        public int IncrementBlockValue(int snr, int value) { return -1; }
        public int DecrementBlockValue(int snr, int value) { return -1; }
    }
}

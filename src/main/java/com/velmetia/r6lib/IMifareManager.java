/*
 * Declares operations for a card device: initialising and releasing it, finding and authenticating
 * a card, halting it, and reading, writing, incrementing or decrementing blocks.
 */
package com.velmetia.r6lib;

public interface IMifareManager {
    int InitDev();
    void ReleaseDev();
    byte[] SearchCard();
    int AuthenticationCardByKey(int secnr,byte[] key,int crdtype,byte[] snr);
    int HaltCard();
    byte[] ReadBlock(int snr);

    int WriteBlock(int snr, byte[] data);

    int WriteBlockValue(int snr, int value);

    int[] ReadBlockValue(int snr);

    int IncrementBlockValue(int snr, int value);

    int DecrementBlockValue(int snr, int value);
}

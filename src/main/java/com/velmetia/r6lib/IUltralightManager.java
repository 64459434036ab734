/*
 * Declares device setup and release, card halt and search, block reading and two block-writing
 * calls.
 */
package com.velmetia.r6lib;

public interface IUltralightManager {
    int InitDev();
    void ReleaseDev();
    int HaltCard();
    byte[] SearchCard();
    byte[] ReadBlock(int snr);

    int compatibility_Write_Block(int snr, byte[] data);

    int WriteBlock(int snr, byte[] data);

}

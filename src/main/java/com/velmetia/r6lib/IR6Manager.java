/*
 * Declares device setup, release, deselect, card search, card read and raw command exchange.
 */
package com.velmetia.r6lib;

public interface IR6Manager {
    int InitDevice();
    void ReleaseDevice();
    int Deselect();
    byte[] SearchCard();
    byte[] ReadCard();
    byte[] ExecCmdInput(byte[] cmd);
}

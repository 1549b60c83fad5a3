/*
 * Holds seven public integer settings; nothing here reads, sets defaults for or checks them.
 */
package com.calratec.libspap;

public class SpapConfig
{
    public int Skip;
    public int IgnoreBreakSignal;
    public int DiscardNull;
    public int BaudRate;
    public int Parity;
    public int StopBit;
    public int DataBit;
}

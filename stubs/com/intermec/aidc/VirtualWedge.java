/*
 * Stand-in for the Intermec AIDC SDK, which no package registry serves: only the members this
 * program calls. The scanner device is not real; its reads come from whoever drives it (a test,
 * a try) through BarcodeReader.deliver.
 */
package com.intermec.aidc;

/**
 * A wedge types reads into the focused view as keystrokes. The stand-in device types nothing: its
 * reads reach the program only through BarcodeReader's listeners, so the switch has no effect.
 */
public class VirtualWedge {

    public VirtualWedge() throws VirtualWedgeException {
    }

    public void setEnable(boolean enable) throws VirtualWedgeException {
    }
}

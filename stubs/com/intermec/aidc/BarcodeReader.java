/*
 * Stand-in for the Intermec AIDC SDK, which no package registry serves: only the members this
 * program calls. The scanner device is not real; its reads come from whoever drives it (a test,
 * a try) through BarcodeReader.deliver.
 */
package com.intermec.aidc;

import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {

    private final List<BarcodeReadListener> listeners = new ArrayList<>();

    public BarcodeReader() throws BarcodeReaderException {
    }

    public synchronized void addBarcodeReadListener(BarcodeReadListener listener) {
        listeners.add(listener);
    }

    /** A closed reader reports no more reads. */
    public synchronized void close() {
        listeners.clear();
    }

    /** Device side: a read of data goes to every listener, on the caller's thread. */
    public void deliver(String data) {
        List<BarcodeReadListener> now;
        synchronized (this) {
            now = new ArrayList<>(listeners);
        }
        BarcodeReadEvent event = new BarcodeReadEvent(data);
        for (BarcodeReadListener listener : now)
            listener.barcodeRead(event);
    }
}

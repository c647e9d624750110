/*
 * Stand-in for the Intermec AIDC SDK, which no package registry serves: only the members this
 * program calls. The scanner device is not real; its reads come from whoever drives it (a test,
 * a try) through BarcodeReader.deliver.
 */
package com.intermec.aidc;

import android.content.Context;

public class AidcManager {

    public interface IServiceListener {
        void onConnect();

        void onDisconnect();
    }

    private static IServiceListener connected;

    /** The stand-in device's AIDC service is always present: the listener connects at once. */
    public static void connectService(Context context, IServiceListener listener) {
        connected = listener;
        listener.onConnect();
    }

    public static void disconnectService() {
        IServiceListener listener = connected;
        connected = null;
        if (listener != null)
            listener.onDisconnect();
    }
}

/*
 * Stand-in for the Socket Mobile Capture SDK, which no package registry serves: only the members
 * this program calls. The scanner is not real; its reads come from whoever drives it (a test, a try)
 * through Capture.deliver.
 */
package com.socketmobile.capture.android;

import android.content.Context;

public class Capture {

    public interface DataListener {
        void onData(String data);
    }

    private static DataListener listener;

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** null clears the listener. */
    public static void setDataListener(DataListener data_listener) {
        listener = data_listener;
    }

    /** Device side: a read of data goes to the listener, if one is set, on the caller's thread. */
    public static void deliver(String data) {
        DataListener now = listener;
        if (now != null)
            now.onData(data);
    }

    public static class Builder {

        public Builder enableLogging(boolean enable) {
            return this;
        }

        public Capture build() {
            return new Capture();
        }
    }
}

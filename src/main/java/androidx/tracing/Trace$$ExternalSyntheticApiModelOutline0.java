/*
 * Static helpers that each build one platform object from their arguments and return it: a
 * notification channel, a keystore key spec builder, a delegate-last class loader, or a
 * file-system exception. Four no-argument methods have empty bodies.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.security.keystore.KeyGenParameterSpec;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The arguments go straight to the builder as the key alias and the purposes bit mask; nothing
     * is checked here.
     */
    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static void m() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * Needs its own name because it takes the same single String parameter as the method above.
     */
    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }
}

// Stand-in for a shrunk class of an outside library: argument checks.
package com.google.android.gms.common.internal;

public final class H_2 {
    public static void h(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void a(String message, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}

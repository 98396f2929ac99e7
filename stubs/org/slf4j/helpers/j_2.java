// Stand-in for a shrunk helper class of an outside library: assertions and error conversion.
package org.slf4j.helpers;

public final class j_2 {
    public static void m(String format, Object... args) {
        throw new AssertionError(String.format(format, args));
    }

    public static void s(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    /** The error a result gets for a failed task: e's message, or "unknown" without e. */
    public static Exception A(Exception e) {
        return e == null ? new Exception("unknown") : new Exception(e.getMessage(), e);
    }
}

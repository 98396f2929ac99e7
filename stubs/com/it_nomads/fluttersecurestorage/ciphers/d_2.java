// Stand-in for a shrunk class of an outside library: a holder of three values.
package com.it_nomads.fluttersecurestorage.ciphers;

public final class d_2 {
    public final Object a_3;
    public final Object b;
    public final Object c;

    public d_2(Object a_3, Object b, Object c) {
        this.a_3 = a_3;
        this.b = b;
        this.c = c;
    }
}

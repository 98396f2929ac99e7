// Stand-in for a shrunk interface of an outside library: a remote call on a client.
package com.google.android.gms.common.api.internal;

public interface v_2 {
    void accept(Object client, Object source);
}

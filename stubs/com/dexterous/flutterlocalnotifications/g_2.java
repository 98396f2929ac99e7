// Stand-in for a shrunk interface of an outside library: a permission request's outcome.
package com.dexterous.flutterlocalnotifications;

public interface g_2 {
    void G();

    void z(boolean granted);
}

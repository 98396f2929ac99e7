// Stand-in for a shrunk interface of an outside library: an overlay's settings sink.
package io.flutter.plugins.googlemaps;

public interface E0_2 {
    void a(float opacity);

    void c(float transparency);

    void e(boolean enabled);

    void setVisible(boolean visible);
}

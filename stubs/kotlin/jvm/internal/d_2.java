// Stand-in for a shrunk class of an outside library: names the class that a consumer accepts.
package kotlin.jvm.internal;

public final class d_2 {
    public final Class<?> a;

    public d_2(Class<?> a) {
        this.a = a;
    }
}

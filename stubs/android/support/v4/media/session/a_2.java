// Stand-in for a shrunk helper class of an outside library: converts a failed auth task's exception.
package android.support.v4.media.session;

public final class a_2 {
    public static Exception s(Exception e) {
        return org.slf4j.helpers.j_2.A(e);
    }
}

/*
 * A user whose info records the uid given to the constructor; the info is built once, and both
 * references are final.
 */
package authimpl;

public final class AuthUserImpl {
    public final Info info;

    public AuthUserImpl(String uid) {
        this.info = new Info(uid);
    }

    public static final class Info {
        public final String uid;

        Info(String uid) {
            this.uid = uid;
        }
    }
}

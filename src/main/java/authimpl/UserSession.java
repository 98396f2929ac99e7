/*
 * Ties a session to its user; the reference is final and set once.
 */
package authimpl;

public final class UserSession {
    public final AuthUserImpl user;

    public UserSession(AuthUserImpl user) {
        this.user = user;
    }
}

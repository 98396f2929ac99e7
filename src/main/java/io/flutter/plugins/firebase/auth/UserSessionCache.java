/*
 * Caches one UserSession per signed-in user in a static two-level map, keyed first by app name and
 * then by user id. getSession asks UserLookup for the app's current user and creates missing
 * entries on first use. Repeated calls for the same app and user therefore return the same
 * session. All maps are static, so every instance shares them.
 */
package io.flutter.plugins.firebase.auth;

import authimpl.AuthUserImpl;
import authimpl.UserSession;
import bridge.UserLookup;
import errors.SignInException;

import java.util.HashMap;
import java.util.Map;

public final class UserSessionCache implements MultiFactorUserApi, MultiFactorResolverApi {
    /**
     * The outer key is the app name, and each value is an inner map from user id to UserSession.
     */
    public static final HashMap userSessions = new HashMap();
    public static final HashMap sessionMap = new HashMap();
    public static final HashMap resolverMap = new HashMap();
    public static final HashMap assertionMap = new HashMap();

    // Returns the cached session for the signed-in user, keyed by app name and user id.
    public static UserSession getSession(PigeonApp app) throws SignInException {
        AuthUserImpl user = (AuthUserImpl) UserLookup.getCurrentUser(app);
        if (user != null) {
            if (userSessions.get(app.appName) == null) {
                userSessions.put(app.appName, new HashMap());
            }
            Map map = (Map) userSessions.get(app.appName);
            if (map.get(user.info.uid) == null) {
                map.put(user.info.uid, new UserSession(user));
            }
            return (UserSession) map.get(user.info.uid);
        }
        // Nothing is cached when no user is signed in.
        throw new SignInException("No user is signed in");
    }
}

/*
 * Maps each app name to one user in a static map shared by the whole process. signIn replaces any
 * earlier user under that name, and two PigeonApp objects with equal names share one entry.
 */
package bridge;

import authimpl.AuthUserImpl;
import io.flutter.plugins.firebase.auth.PigeonApp;

import java.util.HashMap;

/**
 * Stands in for the sign-in service: it holds the signed-in user of each app, and none until a
 * caller signs one in.
 */
public final class UserLookup {
    private static final HashMap<String, AuthUserImpl> currentUsers = new HashMap<>();

    public static void signIn(PigeonApp app, AuthUserImpl user) {
        currentUsers.put(app.appName, user);
    }

    public static AuthUserImpl getCurrentUser(PigeonApp app) {
        return currentUsers.get(app.appName);
    }
}

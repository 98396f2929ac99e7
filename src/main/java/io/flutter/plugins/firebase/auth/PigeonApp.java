/*
 * Names an app; the final appName is the key that UserLookup stores users under.
 */
package io.flutter.plugins.firebase.auth;

public final class PigeonApp {
    public final String appName;

    public PigeonApp(String appName) {
        this.appName = appName;
    }
}

/*
 * Holds one raw, static HashMap that is shared across the whole process.
 */
package io.flutter.plugins.firebase.auth;

import java.util.HashMap;

public final class TotpSecretStore {
    // The secrets handed out, by their key.
    public static final HashMap secrets = new HashMap();
}

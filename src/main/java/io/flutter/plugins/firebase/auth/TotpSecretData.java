/*
 * Nullable boxed fields of a TOTP secret, with its numbers held as Long rather than int.
 */
package io.flutter.plugins.firebase.auth;

public final class TotpSecretData {
    public Long codeIntervalSeconds;
    public Long codeLength;
    public Long enrollmentCompletionDeadline;
    public String hashAlgorithm;
    public String secretKey;
}

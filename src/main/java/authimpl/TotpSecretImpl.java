/*
 * Mutable fields of a TOTP secret: key, code interval, code length, enrollment deadline and hash
 * algorithm.
 */
package authimpl;

public final class TotpSecretImpl {
    public String secretKey;
    public int codeIntervalSeconds;
    public int codeLength;
    public long enrollmentCompletionDeadline;
    public String hashAlgorithm;
}

/*
 * A checked exception for sign-in failures that carries only a message.
 */
package errors;

public class SignInException extends Exception {
    public SignInException(String message) {
        super(message);
    }
}

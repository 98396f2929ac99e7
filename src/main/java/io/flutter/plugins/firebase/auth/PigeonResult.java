/*
 * Completion callbacks: complete with no value, success with a result, and error or failure with
 * an exception.
 */
package io.flutter.plugins.firebase.auth;

public interface PigeonResult {
    void complete();

    void success(Object result);

    void error(Exception error);

    void failure(Exception error);
}

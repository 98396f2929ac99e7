/*
 * Ends a storage call either with a result object or with an exception.
 */
package io.flutter.plugins.firebase.storage;

public interface StorageResult {
    void success(Object result);

    void error(Exception error);
}

/*
 * An empty interface with no members; it only marks the types that implement it.
 */
package io.flutter.plugins.firebase.auth;

public interface MultiFactorResolverApi {}

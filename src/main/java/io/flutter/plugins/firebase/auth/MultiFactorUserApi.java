/*
 * Declares no members, so implementing it adds nothing but the type itself.
 */
package io.flutter.plugins.firebase.auth;

public interface MultiFactorUserApi {}

/*
 * Defines exactly two author roles, developer and system, carrying no data or behavior.
 */
package app.model;

public enum AuthorRole {
    DEVELOPER,
    SYSTEM
}

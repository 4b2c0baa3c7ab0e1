// Stands in for Realm's Case (io.realm): string matching with or without case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}

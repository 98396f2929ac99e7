package io.flutter.plugins.firebase.storage;

import java.util.HashMap;

public final class StorageRegistry {
    public static final HashMap entries = new HashMap();
}

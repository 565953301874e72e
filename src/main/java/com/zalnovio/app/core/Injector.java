/*
 * Keeps one map from interface class to implementation, guarded by the single instance's lock; a
 * second registration for a type replaces the first.
 */
package com.zalnovio.app.core;

import java.util.HashMap;
import java.util.Map;

/** Service locator: the implementation registered for each type, or null. */
public class Injector {

    private static final Injector sInstance = new Injector();
    private final Map<Class<?>, Object> mServices = new HashMap<>();

    public static Injector getInstance() {
        return sInstance;
    }

    public synchronized <T> void register(Class<T> type, T implementation) {
        mServices.put(type, implementation);
    }

    public synchronized <T> void unregister(Class<T> type, T implementation) {
        // Removes the entry only if the type still maps to this implementation.
        mServices.remove(type, implementation);
    }

    public synchronized <T> T inject(Class<T> type) {
        return type.cast(mServices.get(type));
    }
}

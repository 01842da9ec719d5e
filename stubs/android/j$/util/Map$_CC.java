package j$.util;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;

import java.util.Objects;

/**
 * Stand-in for Android's desugar runtime class j$.util.Map$_CC: java.util.Map's default methods
 * for maps that do not implement j$.util.Map.
 */
public final class Map$_CC {
    private Map$_CC() {
    }

    public static void $default$forEach(java.util.Map map, BiConsumer action) {
        Objects.requireNonNull(action);
        // When an entry's getKey or getValue throws IllegalStateException, this stub lets it
        // through, whereas java.util.Map's default forEach rethrows it as
        // ConcurrentModificationException.
        for (Object entry : map.entrySet()) {
            java.util.Map.Entry e = (java.util.Map.Entry) entry;
            action.accept(e.getKey(), e.getValue());
        }
    }

    public static Object $default$merge(java.util.Map map, Object key, Object value, BiFunction remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        Objects.requireNonNull(value);
        Object oldValue = map.get(key);
        Object newValue = (oldValue == null) ? value : remappingFunction.apply(oldValue, value);
        if (newValue == null) {
            map.remove(key);
        } else {
            map.put(key, newValue);
        }
        return newValue;
    }

    public static Object $default$putIfAbsent(java.util.Map map, Object key, Object value) {
        Object v = map.get(key);
        if (v == null) {
            v = map.put(key, value);
        }
        return v;
    }
}

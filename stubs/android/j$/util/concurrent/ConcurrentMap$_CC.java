package j$.util.concurrent;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for Android's desugar runtime class j$.util.concurrent.ConcurrentMap$_CC:
 * java.util.concurrent.ConcurrentMap's default methods.
 */
public final class ConcurrentMap$_CC {
    private ConcurrentMap$_CC() {
    }

    public static void $default$forEach(ConcurrentMap map, BiConsumer action) {
        Objects.requireNonNull(action);
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            Object k;
            Object v;
            try {
                k = e.getKey();
                v = e.getValue();
            } catch (IllegalStateException ise) {
                // the entry is no longer in the map
                continue;
            }
            action.accept(k, v);
        }
    }

    public static Object $default$merge(ConcurrentMap map, Object key, Object value, BiFunction remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        Objects.requireNonNull(value);
        while (true) {
            Object oldValue = map.get(key);
            if (oldValue == null) {
                // When putIfAbsent finds a value, this stub reads the key again with get, whereas
                // ConcurrentMap's default merge goes on with the value that putIfAbsent returned.
                if (map.putIfAbsent(key, value) == null) {
                    return value;
                }
                continue;
            }
            Object newValue = remappingFunction.apply(oldValue, value);
            if (newValue != null) {
                if (map.replace(key, oldValue, newValue)) {
                    return newValue;
                }
            } else if (map.remove(key, oldValue)) {
                return null;
            }
        }
    }
}

package j$.util;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;

/**
 * Stand-in for Android's desugar runtime type j$.util.Map: the map methods that Map$_EL calls.
 */
public interface Map {
    void forEach(BiConsumer action);

    Object merge(Object key, Object value, BiFunction remappingFunction);

    Object putIfAbsent(Object key, Object value);
}

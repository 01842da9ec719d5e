/*
 * Static helpers that route forEach, merge and putIfAbsent on a java.util.Map to the map's own
 * method when it also implements this package's Map, to ConcurrentMap defaults when it is
 * concurrent, and to the generic Map$_CC defaults otherwise.
 */
package j$.util;

import j$.util.concurrent.ConcurrentMap$_CC;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;

import java.util.concurrent.ConcurrentMap;

public final class Map$_EL {
    public static void forEach(java.util.Map map, BiConsumer biConsumer) {
        // A map implementing both interfaces takes this first branch, so its own override wins
        // over the concurrent default.
        if (map instanceof Map) {
            ((Map) map).forEach(biConsumer);
        } else if (map instanceof ConcurrentMap) {
            ConcurrentMap$_CC.$default$forEach((ConcurrentMap) map, biConsumer);
        } else {
            Map$_CC.$default$forEach(map, biConsumer);
        }
    }

    public static Object merge(java.util.Map map, Object key, Object value, BiFunction biFunction) {
        return map instanceof Map ? ((Map) map).merge(key, value, biFunction) : map instanceof ConcurrentMap ? ConcurrentMap$_CC.$default$merge((ConcurrentMap) map, key, value, biFunction) : Map$_CC.$default$merge(map, key, value, biFunction);
    }

    public static Object putIfAbsent(java.util.Map map, Object key, Object value) {
        // Concurrent maps call their own putIfAbsent directly instead of a helper.
        return map instanceof Map ? ((Map) map).putIfAbsent(key, value) : map instanceof ConcurrentMap ? ((ConcurrentMap) map).putIfAbsent(key, value) : Map$_CC.$default$putIfAbsent(map, key, value);
    }
}

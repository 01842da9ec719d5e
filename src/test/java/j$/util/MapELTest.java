/*
 * Checks which path Map$_EL takes for forEach, merge and putIfAbsent. A map that implements
 * j$.util.Map must have its own methods called. A plain HashMap and a ConcurrentHashMap must
 * instead get default logic, seen through the put and putIfAbsent calls that it makes.
 */
package j$.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class MapELTest {

    /** A map with its own j$.util.Map methods, which Map$_EL must call. */
    static class OwnMap extends HashMap<Object, Object> implements Map {
        final List<String> calls = new ArrayList<>();

        @Override
        public void forEach(BiConsumer action) {
            calls.add("forEach");
        }

        @Override
        public Object merge(Object key, Object value, BiFunction remappingFunction) {
            calls.add("merge");
            return "own";
        }

        @Override
        public Object putIfAbsent(Object key, Object value) {
            calls.add("putIfAbsent");
            return "own";
        }
    }

    @Test
    public void aMapWithItsOwnMethodsKeepsThem() {
        OwnMap map = new OwnMap();
        Map$_EL.forEach(map, (k, v) -> { });
        assertEquals("own", Map$_EL.merge(map, "a", 1, (a, b) -> a));
        assertEquals("own", Map$_EL.putIfAbsent(map, "a", 1));
        assertEquals(List.of("forEach", "merge", "putIfAbsent"), map.calls);
        // No "a" key proves that neither default merge nor default putIfAbsent stored a value.
        assertFalse(map.containsKey("a"));
    }

    @Test
    public void plainAndConcurrentMapsGetTheirOwnDefaults() {
        List<String> calls = new ArrayList<>();
        HashMap<Object, Object> plain = new HashMap<>() {
            @Override
            public Object put(Object key, Object value) {
                calls.add("put");
                return super.put(key, value);
            }
        };
        ConcurrentHashMap<Object, Object> concurrent = new ConcurrentHashMap<>() {
            @Override
            public Object putIfAbsent(Object key, Object value) {
                calls.add("putIfAbsent");
                return super.putIfAbsent(key, value);
            }
        };
        // Merge on the absent key reaches put on the HashMap but putIfAbsent on the
        // ConcurrentHashMap; the expected list encodes which default ran for each call.
        Map$_EL.merge(plain, "a", 1, (a, b) -> a);
        Map$_EL.merge(concurrent, "a", 1, (a, b) -> a);
        Map$_EL.putIfAbsent(concurrent, "b", 1);
        assertEquals(List.of("put", "putIfAbsent", "putIfAbsent"), calls);
    }
}

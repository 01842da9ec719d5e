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
        assertFalse(map.containsKey("a"));
    }

    @Test
    public void plainAndConcurrentMapsGetTheStandardBehaviour() {
        for (java.util.Map<Object, Object> map : List.<java.util.Map<Object, Object>>of(new HashMap<>(), new ConcurrentHashMap<>())) {
            BiFunction sum = (a, b) -> (Integer) a + (Integer) b;
            assertEquals(1, Map$_EL.merge(map, "a", 1, sum));
            assertEquals(3, Map$_EL.merge(map, "a", 2, sum));
            assertEquals(null, Map$_EL.merge(map, "a", 5, (a, b) -> null));
            assertFalse(map.containsKey("a"));

            assertEquals(null, Map$_EL.putIfAbsent(map, "b", 7));
            assertEquals(7, Map$_EL.putIfAbsent(map, "b", 8));
            assertEquals(7, map.get("b"));

            List<Object> seen = new ArrayList<>();
            Map$_EL.forEach(map, (k, v) -> seen.add(k + "=" + v));
            assertEquals(List.of("b=7"), seen);
        }
    }
}

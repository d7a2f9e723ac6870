/*
 * Tests for IterableLinkedMap and its subclass CacheMap. They check insertion order, putIfAbsent
 * returning the existing value, equality that depends on order while the hash does not, read-only
 * entries, and iterators that keep working while entries are removed.
 */
package app.collections;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class IterableLinkedMapTest {
    /**
     * Keys are single characters and each value is the letter's offset from 'a', so "cab" stores
     * c=2, a=0, b=1.
     */
    private static <M extends IterableLinkedMap<String, Integer>> M fill(M m, String keys) {
        for (char c : keys.toCharArray())
            m.putIfAbsent("" + c, c - 'a');
        return m;
    }

    private static String rest(Iterator<Map.Entry<String, Integer>> it) {
        StringBuilder b = new StringBuilder();
        while (it.hasNext())
            b.append(it.next().getKey());
        return b.toString();
    }

    @Test
    public void orderEntriesAndEquality() {
        IterableLinkedMap<String, Integer> m = new IterableLinkedMap<>();
        assertNull(m.eldest());
        assertNull(m.newest());
        fill(m, "cab");
        // An existing key keeps its value, and putIfAbsent returns it.
        assertEquals(Integer.valueOf(2), m.putIfAbsent("c", 9));
        assertNull(m.remove("x"));
        assertEquals("[c=2, a=0, b=1]", m.toString());
        assertEquals(3, m.size());
        assertEquals("c=2", m.eldest().toString());
        assertEquals("b=1", m.newest().toString());

        IterableLinkedMap<String, Integer> other = fill(new IterableLinkedMap<>(), "abc");
        // Equality crosses into the subclass but depends on order: the same pairs in order "abc"
        // differ, while the hash codes still match, so the hash ignores order.
        assertEquals(m, fill(new CacheMap<>(), "cab"));
        assertNotEquals(m, other);
        assertEquals(m.hashCode(), other.hashCode());
        assertNotEquals(m, fill(new IterableLinkedMap<>(), "ca"));
        assertNotEquals(m.hashCode(), fill(new IterableLinkedMap<>(), "ca").hashCode());

        // Entries handed out are read-only.
        assertThrows(UnsupportedOperationException.class, () -> m.eldest().setValue(5));
        assertEquals(Integer.valueOf(1), m.remove("b"));
        assertEquals("a=0", m.newest().toString());
        m.remove("c");
        // With a single entry left, eldest and newest are the same object.
        assertSame(m.eldest(), m.newest());
    }

    @Test
    public void iteratorsStayLiveUnderRemoval() {
        IterableLinkedMap<String, Integer> m = fill(new IterableLinkedMap<>(), "abcdef");
        Iterator<Map.Entry<String, Integer>> up = m.iterator(), down = m.descendingIterator();
        IterableLinkedMap<String, Integer>.ListenerIterator live = m.iteratorWithListeners();
        // g is added after the three iterators were made: the plain ones keep the range they
        // started with, while the listener iterator sees later additions.
        m.putIfAbsent("g", 6);
        assertEquals("a", up.next().getKey());
        assertEquals("f", down.next().getKey());
        assertEquals("a", live.next().getKey());
        // Removing entries the iterators have not reached yet makes them skip ahead: up goes from
        // a to c, and down goes from f past e to d.
        m.remove("b");
        m.remove("e");
        m.remove("f");
        m.remove("a");
        assertEquals("c", live.next().getKey());
        assertEquals("c", up.next().getKey());
        assertEquals("d", down.next().getKey());
        // With d gone and g beyond its starting range, up has nothing left, while down still
        // reaches c.
        m.remove("d");
        assertFalse(up.hasNext());
        assertEquals("c", rest(down));
        assertEquals("g", live.next().getKey());
        m.remove("g");
        // The listener iterator reports no next element once g is removed, picks up h when it is
        // added, and then returns null rather than throwing.
        assertFalse(live.hasNext());
        m.putIfAbsent("h", 7);
        assertEquals("h", rest(live));
        assertNull(live.next());
        assertEquals("[c=2, h=7]", m.toString());
    }

    @Test
    public void cacheMapIndexFollowsList() {
        CacheMap<String, Integer> m = fill(new CacheMap<>(), "abc");
        assertEquals("b=1", m.getEntry("b").toString());
        assertSame(m.eldest(), m.getEntry("a"));
        assertNull(m.getEntry("x"));
        assertEquals(Integer.valueOf(1), m.putIfAbsent("b", 7));
        StringBuilder seen = new StringBuilder();
        // Removing the current entry inside a for-each neither throws nor skips, so all three keys
        // are still visited in order.
        for (Map.Entry<String, Integer> e : m) {
            seen.append(e.getKey());
            m.remove(e.getKey());
        }
        assertEquals("abc", seen.toString());
        assertFalse(m.contains("a"));
        assertNull(m.getEntry("b"));
        assertNull(m.eldest());
        assertNull(m.putIfAbsent("b", 5));
        assertEquals("b=5", m.getEntry("b").toString());
        assertEquals(1, m.size());
    }
}

/*
 * Adds a HashMap index from key to node on top of the linked map, so lookups take constant time
 * instead of walking the list. putIfAbsent and remove update both the index and the list, contains
 * and getEntry read only the index, and iteration stays in insertion order.
 */
package app.collections;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class CacheMap<K, V> extends IterableLinkedMap<K, V> {
    private final HashMap<K, Node<K, V>> map = new HashMap<>();

    @Override
    protected Node<K, V> findNode(K key) {
        return map.get(key);
    }

    public boolean contains(K key){
        return map.containsKey(key);
    }

    @Override
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> current = findNode(key);
        if (current != null) {
            return current.value;
        }
        // addNode returns the appended node, so the index and the list share the same Node.
        map.put(key, addNode(key, v));
        return null;
    }

    @Override
    public V remove(@NonNull K key) {
        V removed = super.remove(key);
        map.remove(key);
        return removed;
    }

    public Map.Entry<K, V> getEntry(K k) {
        if (contains(k)){
            // k's own entry.
            return map.get(k);
        }
        return null;
    }
}

/*
 * An insertion-ordered map held as a doubly linked list of Node entries, where lookup walks from
 * head unless a subclass overrides findNode. Entries are only appended at the tail and never
 * change value. Iterators register weakly as listeners, and remove notifies every listener before
 * unlinking a node, so iterators in progress can step past it. Equality compares entries in order.
 */
package app.collections;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {

    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Keys are held weakly, so iterators no longer referenced drop out; the Boolean value is never
     * read.
     */
    private final WeakHashMap<ModificationListener<K, V>, Boolean> listeners = new WeakHashMap<>();

    private int size = 0;

    protected Node<K, V> findNode(K key) {
        Node<K, V> node = head;
        // Walks from head comparing with equals, which is O(n) per lookup.
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    public Map.Entry<K, V> eldest() {
        return head;
    }

    public Map.Entry<K, V> newest() {
        return tail;
    }

    @NonNull
    public ListenerIterator iteratorWithListeners() {
        ListenerIterator iterator = new ListenerIterator();
        listeners.put(iterator, false);
        return iterator;
    }

    @NonNull
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        listeners.put(iterator, false);
        return iterator;
    }

    Node<K, V> addNode(@NonNull K key, @NonNull V v) {
        Node<K, V> newNode = new Node<>(key, v);
        // Appends at the tail; on an empty list the new node also becomes head.
        size++;
        Node<K, V> temp = tail;
        tail = newNode;
        if (temp == null) {
            head = newNode;
            return newNode;
        }
        temp.next = newNode;
        newNode.prev = temp;
        return newNode;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof IterableLinkedMap))
            return false;
        IterableLinkedMap mapOther = (IterableLinkedMap) other;
        // Equal maps need the same entries in the same order, so [a=1, b=2] does not equal [b=2,
        // a=1].
        if (this.size() != mapOther.size())
            return false;
        Iterator<Map.Entry<K, V>> iterator = iterator();
        Iterator iteratorOther = mapOther.iterator();
        while (iterator.hasNext() && iteratorOther.hasNext()) {
            Map.Entry<K, V> current = iterator.next();
            Object next = iteratorOther.next();
            if ((current == null && next != null) || (current != null && !current.equals(next))) {
                return false;
            }
        }
        // True only if both iterators ran out together.
        return !(iterator.hasNext() || iteratorOther.hasNext());
    }

    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        Node<K, V> current = findNode(key);
        if (current != null) {
            return current.value;
        }
        addNode(key, v);
        return null;
    }

    public V remove(@NonNull K key) {
        Node<K, V> current = findNode(key);
        if (current == null) {
            return null;
        } else {
            size--;
            // Listeners run while the node's prev and next links still point into the list, so
            // iterators can move off it along those links.
            if (!listeners.isEmpty()) {
                for (ModificationListener<K, V> listener : listeners.keySet()) {
                    listener.onNodeRemoved(current);
                }
            }
            Node<K, V> prev = current.prev;
            Node<K, V> next = current.next;
            if (prev != null) {
                prev.next = next;
            } else {
                head = next;
            }

            if (next != null) {
                next.prev = prev;
            } else {
                tail = prev;
            }

            // Clears the removed node's links.
            current.next = null;
            current.prev = null;
            return current.value;
        }
    }

    @Override
    public int hashCode() {
        // A sum of entry hashes, which ignores order: [a=1, b=2] and [b=2, a=1] hash alike
        // although they are not equal.
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext())
            h += i.next().hashCode();
        return h;
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        listeners.put(iterator, false);
        return iterator;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[');
        Iterator<Map.Entry<K, V>> i = iterator();
        while (i.hasNext()) {
            b.append(i.next().toString());
            if (i.hasNext())
                b.append(", ");
        }
        b.append(']');
        return b.toString();
    }

    static class Node<K, V> implements Map.Entry<K, V> {
        @NonNull
        final K key;
        @NonNull
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(@NonNull K key, @NonNull V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node<K, V> node = (Node) obj;
            return key.equals(node.key) && value.equals(node.value);
        }

        @NonNull
        @Override
        public K getKey() {
            return key;
        }

        @NonNull
        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Uses the Map.Entry hash rule: key hash XOR value hash.
            return key.hashCode() ^ value.hashCode();
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @NonNull
        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V> {

        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> previousOf(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> nextOf(Node<K, V> node) {
            return node.next;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {

        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> previousOf(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> nextOf(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * nextNode is the node to return next, and end is the last node to return, fixed when the
     * iterator is created. Entries appended afterwards are not visited. For example, with nodes a,
     * b and c and nextNode at b, removing c moves end to b. Removing b then clears both, and
     * iteration ends.
     */
    private abstract static class BaseIterator<K, V> extends ModificationListener<K, V> implements Iterator<Map.Entry<K, V>> {
        Node<K, V> end;
        Node<K, V> nextNode;

        BaseIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            end = expectedEnd;
            nextNode = start;
        }

        abstract Node<K, V> previousOf(Node<K, V> node);

        abstract Node<K, V> nextOf(Node<K, V> node);

        private Node<K, V> advance() {
            // A null end means the walk is over, or the list was empty when the iterator was made.
            if (nextNode == end || end == null) {
                return null;
            }
            return nextOf(nextNode);
        }

        @Override
        public void onNodeRemoved(@NonNull Node<K, V> node) {
            // The removed node was both the next and the last to return, so nothing is left.
            if (end == node && node == nextNode) {
                nextNode = null;
                end = null;
            }

            // end steps back one node against the direction of travel.
            if (end == node) {
                end = previousOf(end);
            }

            if (nextNode == node) {
                // advance follows the removed node's links, which are still intact because
                // listeners run before unlinking.
                nextNode = advance();
            }
        }

        @Override
        public boolean hasNext() {
            return nextNode != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> result = nextNode;
            nextNode = advance();
            return result;
        }
    }

    public abstract static class ModificationListener<K, V> {
        abstract void onNodeRemoved(@NonNull Node<K, V> node);
    }

    /**
     * cursor is the last node returned. head and next are read live, so nodes appended later are
     * visited. If the cursor's node is removed, the cursor steps back to its prev. For example,
     * with nodes a, b and c, returning a then b and then removing b puts the cursor on a, so
     * next() returns c. Removing the head while the cursor sits on it goes back to before the
     * first node.
     */
    public class ListenerIterator extends ModificationListener<K, V> implements Iterator<Map.Entry<K, V>> {
        private Node<K, V> cursor;
        private boolean beforeFirst = true;

        ListenerIterator() {
        }

        @Override
        void onNodeRemoved(@NonNull Node<K, V> node) {
            if (node == cursor) {
                cursor = cursor.prev;
                beforeFirst = cursor == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (beforeFirst) {
                beforeFirst = false;
                cursor = head;
            } else {
                // Returns null past the end instead of throwing.
                cursor = cursor != null ? cursor.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (beforeFirst) {
                return head != null;
            }
            // Reads the live link, so a node appended after the cursor counts.
            return cursor != null && cursor.next != null;
        }
    }
}

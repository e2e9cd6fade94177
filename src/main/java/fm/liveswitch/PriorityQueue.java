/*
 * Keeps items in a binary min-heap stored in an ArrayList, ordered by a caller-supplied comparer
 * where Negative means the first argument belongs nearer the front. The children of index i sit at
 * 2i+1 and 2i+2 and its parent at (i-1)/2. enqueue sifts a new item up, and dequeue moves the last
 * item to the root and sifts it down. peek reads the root, isConsistent checks every parent
 * against its children, and exists scans linearly.
 */
package fm.liveswitch;

import java.util.ArrayList;

/**
 * @exclude
 * @hidden
 */
public class PriorityQueue<T> {
    private ArrayList<T> _data;

    private IFunction2<T, T, CompareResult> _comparer;

    public PriorityQueue(IFunction2<T, T, CompareResult> comparer) {
        _data = new ArrayList<T>();
        _comparer = comparer;
    }

    /**
     * Requires a non-empty queue: on an empty list get(0) fails before any change is made.
     */
    public T dequeue() {
        int count = ArrayListExtensions.getCount(_data);
        int lastIndex = count - 1;
        T t = ArrayListExtensions.getItem(_data).get(0);
        // With one item, the root is overwritten by itself and then removed, which leaves the list
        // empty.
        ArrayListExtensions.getItem(_data).set(0, ArrayListExtensions.getItem(_data).get(lastIndex));
        ArrayListExtensions.removeAt(_data, lastIndex);
        // This is the last valid index after the removal.
        lastIndex = count - 2;
        int i = 0;
        while ((i * 2) + 1 <= lastIndex) {
            int i1 = (2 * i) + 1;
            // The right child is chosen only when it is strictly Negative against the left, so
            // ties go left. For [1,3,2,5], 5 becomes the root of [5,3,2], child 2 is picked, and a
            // swap gives [2,3,5].
            if ((2 * i) + 2 <= lastIndex && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get((2 * i) + 2), ArrayListExtensions.getItem(_data).get(i1)), CompareResult.Negative)) {
                i1++;
            }
            // Sifting stops unless the parent is strictly Positive against the chosen child.
            if (!Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(i), ArrayListExtensions.getItem(_data).get(i1)), CompareResult.Positive)) {
                break;
            }
            T t1 = ArrayListExtensions.getItem(_data).get(i);
            ArrayListExtensions.getItem(_data).set(i, ArrayListExtensions.getItem(_data).get(i1));
            ArrayListExtensions.getItem(_data).set(i1, t1);
            i = i1;
        }
        return t;
    }

    public void enqueue(T obj) {
        _data.add(obj);
        int count = ArrayListExtensions.getCount(_data) - 1;
        while (count > 0) {
            int i = (count - 1) / 2;
            // A new item rises only while it is strictly Negative against its parent. For [1,3],
            // enqueueing 0 compares index 2 with parent 0 and swaps to [0,3,1], and an item equal
            // to its parent stays below it.
            if (!Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(count), ArrayListExtensions.getItem(_data).get(i)), CompareResult.Negative)) {
                break;
            }
            T t = ArrayListExtensions.getItem(_data).get(count);
            ArrayListExtensions.getItem(_data).set(count, ArrayListExtensions.getItem(_data).get(i));
            ArrayListExtensions.getItem(_data).set(i, t);
            count = i;
        }
    }

    public boolean exists(T item) {
        for (T t : _data) {
            // Matching uses the comparer's Equal result rather than equals, so any item that
            // compares Equal counts as present.
            if (Global.equals(_comparer.invoke(t, item), CompareResult.Equal)) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        return ArrayListExtensions.getCount(_data);
    }

    public boolean isConsistent() {
        if (ArrayListExtensions.getCount(_data) == 0) {
            return true;
        }
        int count = ArrayListExtensions.getCount(_data) - 1;
        for (int i = 0; i < ArrayListExtensions.getCount(_data); i++) {
            int i1 = (2 * i) + 1;
            int i2 = (2 * i) + 2;
            if (i1 <= count && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(i), ArrayListExtensions.getItem(_data).get(i1)), CompareResult.Positive)) {
                return false;
            }
            if (i2 <= count && Global.equals(_comparer.invoke(ArrayListExtensions.getItem(_data).get(i), ArrayListExtensions.getItem(_data).get(i2)), CompareResult.Positive)) {
                return false;
            }
        }
        return true;
    }

    public T peek() {
        // Unlike dequeue, peek returns null on an empty queue.
        if (ArrayListExtensions.getCount(_data) == 0) {
            return null;
        }
        return ArrayListExtensions.getItem(_data).get(0);
    }
}

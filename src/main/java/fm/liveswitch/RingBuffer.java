/*
 * Keeps a fixed-capacity first-in-first-out queue in an array: head indexes the oldest entry, tail
 * the next slot to write, and size counts the entries, with both indices wrapping modulo capacity.
 * Every public read and write locks one shared object, which keeps head, tail and size consistent
 * across threads. Once the buffer is full, enqueue drops the oldest entry instead of failing.
 */
package fm.liveswitch;

class RingBuffer<T> {
    public T dequeue() {
        // The nested getIsEmpty call locks the same object again, which works because Java
        // monitors are reentrant.
        synchronized (__syncLock) {
            if (getIsEmpty()) {
                throw new RuntimeException(new Exception("Ring buffer is empty"));
            }
            T currentValue = __buffer[__head];
            __head = (__head + 1) % __capacity;
            --__size;
            return currentValue;
        }
    }
    public void enqueue(T value) {
        synchronized (__syncLock) {
            // When the buffer is full, head equals tail. For example, with capacity 3 and
            // head=tail=1, the write lands at index 1 and both indices move to 2, so size stays 3.
            if (getIsFull()) {
                // Overwrite the oldest entry when the buffer is full.
                __head = (__head + 1) % __capacity;
            }
            else {
                ++__size;
            }
            __buffer[__tail] = value;
            __tail = (__tail + 1) % __capacity;
        }
    }

    public boolean getIsEmpty() {
        synchronized (__syncLock) {
            return __size == 0;
        }
    }

    private Object __syncLock = new Object();

    private int __capacity;

    private IFunction1<Integer, T[]> __bufferFactory;

    private T[] __buffer;

    private int __head;

    private int __tail;

    private int __size;

    public boolean getIsFull() {
        synchronized (__syncLock) {
            return __size == __capacity;
        }
    }

    public T peek() {
        synchronized (__syncLock) {
            if (getIsEmpty()) {
                throw new RuntimeException(new Exception("Ring buffer is empty"));
            }
            return __buffer[__head];
        }
    }

    public RingBuffer(int capacity, IFunction1<Integer, T[]> bufferFactory) {
        if (bufferFactory == null) {
            throw new RuntimeException(new Exception("Buffer Factory cannot be null."));
        }
        __capacity = capacity;
        __bufferFactory = bufferFactory;
        __buffer = bufferFactory.invoke(capacity);
        __head = 0;
        __tail = 0;
        __size = 0;
    }

    public T[] toArray() {
        synchronized (__syncLock) {
            // Copies the entries oldest first, starting at head: with capacity 4, head 3 and size
            // 2, it reads indices 3 then 0.
            T[] currentBufferState = __bufferFactory.invoke(__size);

            for (int i = 0; i < __size; i++) {
                currentBufferState[i] = __buffer[(__head + i) % __capacity];
            }

            return currentBufferState;
        }
    }
}

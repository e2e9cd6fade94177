/*
 * Queues outgoing SCTP control chunks first in, first out on an ArrayList: enqueue appends, peek
 * reads the head and dequeue reads and removes it.
 */
package fm.liveswitch;

import java.util.ArrayList;

class SctpSendControlChunkQueue {
    private ArrayList<SctpControlChunk> _controlChunks = new ArrayList<SctpControlChunk>();

    /**
     * Returns null rather than throwing when the queue is empty; removing index 0 shifts the
     * remaining chunks down.
     */
    public SctpControlChunk dequeue() {
        SctpControlChunk controlChunk = null;
        if (_controlChunks != null && ArrayListExtensions.getCount(_controlChunks) > 0) {
            controlChunk = ArrayListExtensions.getItem(_controlChunks).get(0);
            ArrayListExtensions.removeAt(_controlChunks, 0);
        }
        return controlChunk;
    }

    public void enqueue(SctpControlChunk item) {
        _controlChunks.add(item);
    }

    public int getCount() {
        return ArrayListExtensions.getCount(_controlChunks);
    }

    /**
     * Like dequeue but leaves the head in place; also null when empty.
     */
    public SctpControlChunk peek() {
        SctpControlChunk controlChunk = null;
        if (_controlChunks != null && ArrayListExtensions.getCount(_controlChunks) > 0) {
            controlChunk = ArrayListExtensions.getItem(_controlChunks).get(0);
        }
        return controlChunk;
    }

    public void removeAll() {
        _controlChunks.clear();
    }

    public SctpSendControlChunkQueue() {
        _controlChunks = new ArrayList<SctpControlChunk>();
    }
}

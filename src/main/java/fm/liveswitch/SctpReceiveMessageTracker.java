/*
 * Pairs the beginning and ending fragments of SCTP data messages by TSN and reports which paired
 * messages can be delivered. track files each incoming beginning or ending chunk into a
 * TSN-ordered list: it fills the open side of an existing entry, inserts a new entry or splits an
 * unordered entry. getRaisableMessages then picks complete entries whose range the cumulative TSN
 * or a gap ack block covers, and removes them. For ordered messages it also checks the inbound
 * stream's next SSN and advances it.
 */
package fm.liveswitch;

import java.util.ArrayList;

class SctpReceiveMessageTracker {
    // Each message holds its beginning chunk at index 0 and its ending chunk at index 1.
    private ArrayList<SctpDataChunk[]> __messages = new ArrayList<SctpDataChunk[]>();

    /**
     * Supplies the inbound streams whose next SSN decides whether an ordered message may be
     * raised; getRaisableMessages advances that SSN.
     */
    private SctpTransmissionControlBlock __relatedTransmissionControlBlock;

    public ArrayList<SctpDataChunk[]> getRaisableMessages(long cumulativeTSN, ArrayList<SctpGapAckBlock> gapAckBlocks) {
        ArrayList<SctpDataChunk[]> raisableMessages = new ArrayList<SctpDataChunk[]>();

        // Entries are visited in list order, so advancing a stream's next SSN lets a later ordered
        // message of that stream qualify in the same pass.
        for(SctpDataChunk[] message : __messages) {
            if (message[0] != null && message[1] != null) {
                SctpStream inboundStream = __relatedTransmissionControlBlock.getInboundStreams().getStream(message[0].getStreamIdentifier());
                if ((message[0].getUnordered() || message[0].getStreamSequenceNumber() == inboundStream.getNextSsn()) && isMessageComplete(message[0].getTsn(), message[1].getTsn(), cumulativeTSN, gapAckBlocks)) {
                    raisableMessages.add(message);
                    if (!message[0].getUnordered()) {
                        inboundStream.setNextSsn(SctpDataChunk.incrementSSN(inboundStream.getNextSsn()));
                    }
                }
            }
        }

        // Removal waits until after the scan because removing during the for-each would break the
        // iteration.
        for(SctpDataChunk[] rm : raisableMessages) {
            __messages.remove(rm);
        }

        return raisableMessages;
    }

    /**
     * Inserting at index puts the new entry before the entry now at that position, which keeps the
     * list in TSN order. A chunk that both begins and ends a message fills both slots.
     */
    private void insertNew(int index, SctpDataChunk chunk) {
        if (chunk.getBeginning() && chunk.getEnding()) {
            ArrayListExtensions.insert(__messages, index, new SctpDataChunk[] { chunk, chunk });
        }
        else if (chunk.getBeginning()) {
            ArrayListExtensions.insert(__messages, index, new SctpDataChunk[] { chunk, null });
        }
        else {
            ArrayListExtensions.insert(__messages, index, new SctpDataChunk[] { null, chunk });
        }
    }

    /**
     * A message counts as complete when the cumulative TSN has reached its ending TSN, or when one
     * gap ack block spans both its TSNs. For example, with beginning 10 and ending 12, a
     * cumulative TSN of 12 is enough; with 11, a block from 9 to 13 is needed.
     */
    private boolean isMessageComplete(long minTSN, long maxTSN, long cumulativeTSN, ArrayList<SctpGapAckBlock> gapAckBlocks) {
        if (SctpDataChunk.compareTsns(cumulativeTSN, maxTSN) != 2) {
            return true;
        }
        // A null list of gap ack blocks means only the cumulative TSN can complete the message.
        if (gapAckBlocks != null) {
            for(SctpGapAckBlock gab : gapAckBlocks) {
                if (SctpDataChunk.compareTsns(gab.getAbsoluteGapAckBlockStart(), minTSN) != 1 && SctpDataChunk.compareTsns(gab.getAbsoluteGapAckBlockEnd(), maxTSN) != 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public SctpReceiveMessageTracker(SctpTransmissionControlBlock relatedTransmissionControlBlock) {
        __relatedTransmissionControlBlock = relatedTransmissionControlBlock;
    }

    /**
     * Replaces the unordered entry at index with two or three entries in the same place. For
     * example, an entry [5,9] and a beginning chunk 7 become [5,-] and [7,9]; a chunk 7 that also
     * ends gives [5,-], [7,7], [-,9].
     */
    private void splitAndInsert(int index, SctpDataChunk chunk) {
        SctpDataChunk[] splitMessage = ArrayListExtensions.getItem(__messages).get(index);
        SctpDataChunk[][] newMessages;
        if (chunk.getBeginning() && chunk.getEnding()) {
            newMessages = new SctpDataChunk[][] { new SctpDataChunk[] { splitMessage[0], null }, new SctpDataChunk[] { chunk, chunk }, new SctpDataChunk[] { null, splitMessage[1] } };
        }
        else if (chunk.getBeginning()) {
            newMessages = new SctpDataChunk[][] { new SctpDataChunk[] { splitMessage[0], null }, new SctpDataChunk[] { chunk, splitMessage[1] } };
        }
        else {
            newMessages = new SctpDataChunk[][] { new SctpDataChunk[] { splitMessage[0], chunk }, new SctpDataChunk[] { null, splitMessage[1] } };
        }
        ArrayListExtensions.removeAt(__messages, index);
        int insertIndex = index;
        for(SctpDataChunk[] newMessage : newMessages) {
            ArrayListExtensions.insert(__messages, insertIndex, newMessage);
            insertIndex++;
        }
    }

    public void track(SctpDataChunk chunk) {
        // Middle fragments carry neither flag and are not tracked, since only the outer TSNs bound
        // a message.
        if (!chunk.getBeginning() && !chunk.getEnding()) {
            return;
        }
        for (int i = 0; i < ArrayListExtensions.getCount(__messages); i++) {
            if (chunk.getBeginning()) {
                SctpDataChunk[] potentialMatch = ArrayListExtensions.getItem(__messages).get(i);
                if (potentialMatch[0] == null) {
                    // This ending comes before the new beginning, so it cannot belong to it; move
                    // on.
                    if (SctpDataChunk.compareTsns(potentialMatch[1].getTsn(), chunk.getTsn()) == 2) {
                        continue;
                    }
                    // A beginning pairs with an ending only if both are unordered, or if their
                    // stream and SSN match; otherwise it starts its own entry ahead of this one.
                    if ((potentialMatch[1].getUnordered() && chunk.getUnordered()) || (potentialMatch[1].getStreamIdentifier() == chunk.getStreamIdentifier() && potentialMatch[1].getStreamSequenceNumber() == chunk.getStreamSequenceNumber())) {
                        potentialMatch[0] = chunk;
                        return;
                    }
                    else {
                        insertNew(i, chunk);
                        return;
                    }
                }
                else {
                    // Equal TSNs mean this beginning is already recorded, so the duplicate is
                    // dropped.
                    if (SctpDataChunk.compareTsns(potentialMatch[0].getTsn(), chunk.getTsn()) == 0) {
                        return;
                    }
                    else if (SctpDataChunk.compareTsns(potentialMatch[0].getTsn(), chunk.getTsn()) != 2) {
                        insertNew(i, chunk);
                        return;
                    }
                    else if (potentialMatch[1] != null && potentialMatch[0].getUnordered() && chunk.getUnordered() && SctpDataChunk.compareTsns(potentialMatch[1].getTsn(), chunk.getTsn()) == 1) {
                        splitAndInsert(i, chunk);
                        return;
                    }
                    else {
                        continue;
                    }
                }
            }
            else {
                SctpDataChunk[] potentialMatch = ArrayListExtensions.getItem(__messages).get(i);
                if (potentialMatch[1] == null) {
                    // Only a beginning that does not come after this ending can pair with it; an
                    // entry that starts later gets the ending inserted in front of it.
                    if (SctpDataChunk.compareTsns(potentialMatch[0].getTsn(), chunk.getTsn()) != 1) {
                        // An unordered ending belongs to the nearest beginning before it, so a
                        // later entry whose beginning does not come after it takes precedence.
                        if (potentialMatch[0].getUnordered() && chunk.getUnordered() && i + 1 < ArrayListExtensions.getCount(__messages) && ArrayListExtensions.getItem(__messages).get(i + 1)[0] != null && SctpDataChunk.compareTsns(ArrayListExtensions.getItem(__messages).get(i + 1)[0].getTsn(), chunk.getTsn()) != 1) {
                            continue;
                        }
                        if ((potentialMatch[0].getUnordered() && chunk.getUnordered()) || (potentialMatch[0].getStreamIdentifier() == chunk.getStreamIdentifier() && potentialMatch[0].getStreamSequenceNumber() == chunk.getStreamSequenceNumber())) {
                            potentialMatch[1] = chunk;
                            return;
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        insertNew(i, chunk);
                        return;
                    }
                }
                else {
                    if (SctpDataChunk.compareTsns(potentialMatch[1].getTsn(), chunk.getTsn()) == 0) {
                        return;
                    }
                    else if (SctpDataChunk.compareTsns(potentialMatch[1].getTsn(), chunk.getTsn()) != 1) {
                        continue;
                    }
                    else if (potentialMatch[0] != null && potentialMatch[1].getUnordered() && chunk.getUnordered() && SctpDataChunk.compareTsns(potentialMatch[0].getTsn(), chunk.getTsn()) == 2) {
                        splitAndInsert(i, chunk);
                        return;
                    }
                    else {
                        insertNew(i, chunk);
                        return;
                    }
                }
            }
        }
        // No entry placed the chunk, so it comes after all of them and goes at the tail.
        insertNew(ArrayListExtensions.getCount(__messages), chunk);
    }
}

/*
 * Encodes and decodes a data message header element that carries a connection id as a type byte, a
 * 16-bit total length and the UTF-8 bytes of the id. The id is kept as encoded bytes, so getLength
 * sizes both the pooled buffer and the length field written by getBytes.
 */
package fm.liveswitch;

class DatamessageheaderConnectionIdElement extends DatamessageheaderElement {
    private static IDataBufferPool __dataBufferPool = DataBufferPool.getTracer(DatamessageheaderConnectionIdElement.class);

    private byte[] __connectionId;

    public DatamessageheaderConnectionIdElement(String connectionId) {
        super.setType (DatamessageheaderType.getConnectionId());
        setConnectionId(connectionId);
    }

    /**
     * Sets bytesRead to the length field, which counts the 3 header bytes, so the id is read from
     * the 3 bytes after the header; for id "abc" the field is 6.
     */
    static DatamessageheaderElement doParseBytes(DataBuffer buffer, int offset, IntegerHolder bytesRead) {
        // length
        bytesRead.setValue(buffer.read16(offset + 1));

        return new DatamessageheaderConnectionIdElement(buffer.readUtf8String(offset + 3, bytesRead.getValue() - 3));
    }

    public DataBuffer getBytes() {
        DataBuffer bytes = __dataBufferPool.take(getLength());

        bytes.write8(super.getType(), 0);
        bytes.write16(getLength(), 1);
        bytes.write(DataBuffer.wrap(__connectionId), 3);

        return bytes;
    }

    public String getConnectionId() {
        if (__connectionId != null) {
            return Encoding.getUtf8().getString(__connectionId);
        } else {
            return null;
        }
    }

    public int getLength() {
        if (__connectionId != null) {
            return 3 + (int) ArrayExtensions.getLength(__connectionId);
        } else {
            return 3;
        }
    }

    private void setConnectionId(String value) {
        __connectionId = Utf8.encode(value);
    }

}

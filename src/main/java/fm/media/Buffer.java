/*
 * Holds a frame's width, height, rotation and array of planes, each settable with no checks. Every
 * instance gets a random UUID when it is created, which getId returns as a string and which never
 * changes.
 */
package fm.media;

import java.util.UUID;

public class Buffer {
    private UUID _guid = UUID.randomUUID();

    public String getId()
    {
        return _guid.toString();
    }

    private int _height;

    public int getHeight() {
        return _height;
    }

    public void setHeight(int value) {
        _height = value;
    }

    private Plane[] _planes;

    public Plane[] getPlanes() {
        return _planes;
    }

    public void setPlanes(Plane[] value) {
        _planes = value;
    }

    private int _rotate;

    public int getRotate() {
        return _rotate;
    }

    public void setRotate(int value) {
        _rotate = value;
    }

    private int _width;

    public int getWidth() {
        return _width;
    }

    public void setWidth(int value) {
        _width = value;
    }
}

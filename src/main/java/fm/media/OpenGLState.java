package fm.media;

import java.nio.ByteBuffer;

/**
 * Use the state and data to create the outputs for the GPU for each frame/buffer.
 */
public class OpenGLState {

    public ByteBuffer yBuffer, uBuffer, vBuffer;      // pixels in yuv420
    public int width, height;                       // frame width & height
    private String id;

    /**
     * Sized for 4:2:0, where each chroma plane is a quarter of luma. For 640x480: Y is 307200
     * bytes, U and V are 76800 each.
     */
    public OpenGLState(final Buffer buffer) {
        width = buffer.getWidth();
        height = buffer.getHeight();

        yBuffer = ByteBuffer.allocate(width * height);
        uBuffer = ByteBuffer.allocate(width * height / 4);
        vBuffer = ByteBuffer.allocate(width * height / 4);
        loadBuffer(buffer);
    }

    /**
     * Erase the state/data.
     */
    public void clear() {
        yBuffer.clear();
        uBuffer.clear();
        vBuffer.clear();
    }

    /**
     * Load the data into state.
     */
    public void loadBuffer(final Buffer buffer) {

        // Copy plane buffers.
        this.id = buffer.getId();
        Plane plane0 = buffer.getPlanes()[0];
        int stride_0 = plane0.getStride();
        Plane plane1 = buffer.getPlanes()[1];
        int stride_1 = plane1.getStride();
        Plane plane2 = buffer.getPlanes()[2];
        int stride_2 = plane2.getStride();

        // Load data into the buffers.
        for (int y = 0; y < height; y++) {
            yBuffer.put(plane0.getData(), plane0.getIndex() + (y * stride_0), width);

            if (y < height / 2) {
                uBuffer.put(plane1.getData(), plane1.getIndex() + (y * stride_1), width / 2);
                vBuffer.put(plane2.getData(), plane2.getIndex() + (y * stride_2), width / 2);
            }
        }

        // Reset the buffer positions.
        yBuffer.position(0);
        uBuffer.position(0);
        vBuffer.position(0);
    }

    /**
     * Get the current buffer id.
     */
    public String getId() {
        return this.id;
    }
}

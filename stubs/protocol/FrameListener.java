package protocol;

/**
 * Stand-in for the external-device protocol's listener (not available here): the outcome of an
 * asynchronous exchange, a result code and the data.
 */
public interface FrameListener {

    void onFrame(int result, byte[] data);
}

/*
 * Stand-in for the K10 device SDK's result listener (t0.a_2), which is not available: the
 * callback through which com.pos.sdk.b_2 hands over its device manager.
 */
package t0;

public interface a_2<T> {
    void onFinish(T result);

    void onError(int code, String message);
}

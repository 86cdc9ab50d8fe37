package queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The pilot protocol's messages waiting to go out to the cash register, in order.
 */
public final class OutgoingQueue {
    private static final ConcurrentLinkedQueue<String> QUEUE = new ConcurrentLinkedQueue<>();

    private OutgoingQueue() {
    }

    public static void addAll(java.util.Collection<String> messages) {
        QUEUE.addAll(messages);
    }

    public static boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    public static String poll() {
        return QUEUE.poll();
    }
}

/*
 * Callback pair, each called with an OperationResult when an operation begins and when it
 * finishes.
 */
package app.callback;

public interface EventListener {
    void onBegin(OperationResult operationResult);
    void onFinish(OperationResult operationResult);
}

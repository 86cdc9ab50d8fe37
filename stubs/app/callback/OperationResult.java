/*
 * Stand-in for the device SDK's operation result (app.callback.OperationResult), not in the
 * project: the type app.callback.EventListener hands its listeners. No member of it is used.
 */
package app.callback;

public class OperationResult {
}

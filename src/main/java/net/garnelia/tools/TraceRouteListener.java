/*
 * Callbacks a trace uses to report list changes, errors and state changes.
 */
package net.garnelia.tools;

public interface TraceRouteListener {
    void notifyUpdate();
    void error(String error);
    void notifyStateChanged();
}

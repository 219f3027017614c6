/*
 * Debugger states of a context, such as suspended or stopped at a breakpoint.
 */
package io.toro.fluxengine.debugger

enum DebugStatus {
    SUSPENDED, RESUMED, BREAKPOINT, TERMINATED
}

/*
 * Carries an input map and a string array of breakpoints for debugging.
 */
package io.toro.fluxengine.debugger

/**
 * Parameter class for debug sessions.
 */
class DebugRequestParams {
    Map inputs
    String[] breakpoints
}

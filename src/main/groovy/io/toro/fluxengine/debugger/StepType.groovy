/*
 * Debugger commands for stepping, resuming, suspending or ending a run.
 */
package io.toro.fluxengine.debugger

enum StepType {
    OVER, INTO, RESUME, SUSPEND, TERMINATE
}

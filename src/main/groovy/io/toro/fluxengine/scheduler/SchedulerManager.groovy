/*
 * Controls a scheduler's lifecycle and switches it between aggressive, timid and reset behavior.
 */
package io.toro.fluxengine.scheduler

interface SchedulerManager {
    void stop()
    void start()

    void toggleAggressive()
    void toggleTimid(long processSleep)

    boolean isRunning()
    boolean getTimid()
    boolean getAggressive()

    void resetBehavior()
}

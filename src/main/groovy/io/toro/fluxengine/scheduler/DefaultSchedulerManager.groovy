/*
 * Runs the process service on one daemon thread until stopped, pausing between passes for the
 * current sleep. The flags are volatile and the pause is a wait on this object. So stop and
 * toggleAggressive wake the thread at once through notifyAll, while toggleTimid only takes effect
 * at the next pause.
 */
package io.toro.fluxengine.scheduler

import io.toro.fluxengine.service.FluxProcessService

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

/**
 * Calls the process service from one thread: every half second when aggressive, after the given
 * sleep when timid, until stopped.
 */
class DefaultSchedulerManager implements SchedulerManager {

    private static final long AGGRESSIVE_SLEEP = 500

    private final Logger logger = LoggerFactory.getLogger(DefaultSchedulerManager)

    @Autowired
    FluxProcessService processService

    private volatile boolean running
    private volatile boolean timid
    private volatile long processSleep = AGGRESSIVE_SLEEP
    private Thread thread

    @Override
    synchronized void stop() {
        running = false
        notifyAll()
    }

    @Override
    synchronized void start() {
        if (running) return
        running = true
        // Guarded by the running check above, so repeated calls while running start no second
        // thread.
        thread = new Thread(this.&loop, 'flux-scheduler')
        thread.daemon = true
        thread.start()
    }

    private void loop() {
        while (running) {
            try {
                processService.process()
            } catch (Throwable e) {
                logger.error('Flux processing failed', e)
            }
            synchronized (this) {
                // Rechecking running under the lock lets a stop that arrived during process() skip
                // the wait. A sleep of 0 waits until notified.
                if (running) wait(processSleep)
            }
        }
    }

    @Override
    synchronized void toggleAggressive() {
        timid = false
        processSleep = AGGRESSIVE_SLEEP
        notifyAll()
    }

    @Override
    synchronized void toggleTimid(long processSleep) {
        timid = true
        this.processSleep = processSleep
    }

    @Override
    boolean isRunning() {
        running
    }

    @Override
    boolean getTimid() {
        timid
    }

    @Override
    boolean getAggressive() {
        !timid
    }

    @Override
    synchronized void resetBehavior() {
        // Returns to the 500 ms sleep, then starts the thread if it is stopped.
        toggleAggressive()
        start()
    }
}

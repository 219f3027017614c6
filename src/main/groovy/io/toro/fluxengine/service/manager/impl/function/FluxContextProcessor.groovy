/*
 * Starts the pending flux contexts whose scheduled time has arrived, then retunes the scheduler's
 * pace. runFluxes marks each due context PROCESSING, saves it and submits it to the concurrency
 * unit. When nothing has been started, it collects every context's nextRun, and adjustScheduler
 * uses the earliest of these to choose timid or aggressive mode.
 */
package io.toro.fluxengine.service.manager.impl.function

import groovy.transform.CompileStatic
import groovy.transform.builder.Builder

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.scheduler.SchedulerManager
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.function.transition.ProcessTransition

import java.util.function.Consumer

@Builder
@CompileStatic
class FluxContextProcessor implements Consumer<List<FluxContext>> {

    /**
     * Only ever set to true in this class, so once any context is submitted, this instance stops
     * collecting times and skips scheduler tuning.
     */
    private boolean active
    private List<Long> timeRemainingList = []

    FluxLoader loader
    FluxContextService contextService
    FluxConcurrencyUnit concurrencyUnit
    SchedulerManager schedulerManager
    ProcessTransition processTransition

    @Override
    void accept(List<FluxContext> pending) {
        runFluxes(pending)
        adjustScheduler()
    }

    private void runFluxes(List<FluxContext> contexts) {
        if (!contexts) return
        for (FluxContext context : contexts) {
            Flux flux = loader.getFlux(context)
            FluxExecutionEntry entry = new FluxExecutionEntry(flux, context)

            // Contexts that are not yet due are skipped, even though their flux has already been
            // loaded above.
            if (nextRunIsFuture(context)) continue
            active = true
            context.setStatus(FluxStatus.PROCESSING)
            contextService.updateFluxContext(context)
            concurrencyUnit.submitFluxExecutionEntry(entry)
        }
        if (active) return
        contexts.each { timeRemainingList << it.nextRun }
    }

    private static boolean nextRunIsFuture(FluxContext context) {
        System.currentTimeMillis() < context.getNextRun()
    }

    // Slows the scheduler down when the soonest run is more than 90 seconds away, speeds it up otherwise
    private void adjustScheduler() {
        if (active) return
        // For example, if the earliest collected nextRun is 120000 ms away, the gap exceeds 90000,
        // so an aggressive scheduler turns timid and is passed that gap. At 30000 ms away, a timid
        // scheduler turns aggressive.
        long timeToSoonestExecution = timeRemainingList.min() - System.currentTimeMillis()
        if (timeToSoonestExecution > 90000
                && schedulerManager.getAggressive())
            schedulerManager.toggleTimid(timeToSoonestExecution)
        if (timeToSoonestExecution <= 90000
                && schedulerManager.getTimid())
            schedulerManager.toggleAggressive()
    }
}

/*
 * Builds one FluxStateProcessor for each FluxExecutionEntry it is given, pairing that entry with
 * collaborators injected into this factory, which every processor it builds shares.
 */
package io.toro.fluxengine.service.manager.impl.concurrency.processor

import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.function.transition.ProcessTransition

import java.util.function.Function

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

class FluxStateProcessorFactory implements Function<FluxExecutionEntry, FluxStateProcessor> {

    /**
     * Spring fills these by field injection, so the factory must be a container-managed bean, or
     * every processor it builds receives nulls.
     */
    @Autowired
    FluxDebugger debugger

    @Autowired
    ApplicationEventPublisher publisher

    @Autowired
    FluxConcurrencyUnit concurrencyUnit

    @Autowired
    ProcessTransition processTransition

    @Override
    FluxStateProcessor apply(FluxExecutionEntry entry) {
        // Logs under the FluxStateProcessor category rather than under this factory's.
        Logger logger = LoggerFactory.getLogger(FluxStateProcessor)
        return FluxStateProcessor.builder()
                .entry(entry)
                .debugger(debugger)
                .publisher(publisher)
                .transitionProcessor(processTransition)
                .logger(logger)
                .concurrencyUnit(concurrencyUnit)
                .build()
    }
}

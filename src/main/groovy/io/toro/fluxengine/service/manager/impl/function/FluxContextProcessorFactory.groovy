/*
 * Supplies FluxContextProcessor instances wired with the loader, context service, concurrency
 * unit, scheduler manager and transition handler injected into this factory.
 */
package io.toro.fluxengine.service.manager.impl.function

import io.toro.fluxengine.scheduler.SchedulerManager
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.function.transition.ProcessTransition

import java.util.function.Supplier

import org.springframework.beans.factory.annotation.Autowired

class FluxContextProcessorFactory implements Supplier<FluxContextProcessor>{

    /**
     * Spring fills these by injection, so they stay null unless the factory is itself a
     * container-managed bean.
     */
    @Autowired
    FluxLoader loader

    @Autowired
    FluxContextService contextService

    @Autowired
    FluxConcurrencyUnit concurrencyUnit

    @Autowired
    SchedulerManager schedulerManager

    @Autowired
    ProcessTransition processTransition

    @Override
    FluxContextProcessor get() {
        FluxContextProcessor.builder()
                .loader(loader)
                .contextService(contextService)
                .concurrencyUnit(concurrencyUnit)
                .schedulerManager(schedulerManager)
                .processTransition(processTransition)
                .build()
    }
}

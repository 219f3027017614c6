/*
 * Spring-injected collaborators are handed to the FluxPostProcessor builder, so each get() call
 * returns a new post-processor that shares the same manager, context service and exception
 * handler.
 */
package io.toro.fluxengine.service.manager.impl.concurrency.postprocessor

import io.toro.fluxengine.exception.handler.FluxRuntimeExceptionHandler
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.manager.FluxManager

import java.util.function.Supplier

import org.springframework.beans.factory.annotation.Autowired

class FluxPostProcessorFactory implements Supplier<FluxPostProcessor> {

    /**
     * These fields are injected only when the factory is a Spring-managed bean.
     */
    @Autowired
    private FluxManager manager
    @Autowired
    private FluxContextService contextService
    @Autowired
    private FluxRuntimeExceptionHandler exceptionHandler

    @Override
    FluxPostProcessor get() {
        return FluxPostProcessor.builder().manager(manager).contextService(contextService)
                .exceptionHandler(exceptionHandler).build()
    }
}

/*
 * Handles the result of one state's asynchronous execution. On success it looks up the context's
 * current state in the flux. If no state matches, it saves the context and asks the manager to
 * terminate the flux. Otherwise it sets the status to PENDING unless the context is waiting, then
 * saves it. On failure, interruptions and cancellations are ignored, a FluxRuntimeException has
 * its context saved and is then passed to the exception handler, and any other throwable is only
 * logged.
 */
package io.toro.fluxengine.service.manager.impl.concurrency.postprocessor

import com.google.common.util.concurrent.FutureCallback

import groovy.transform.builder.Builder

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.exception.handler.FluxRuntimeExceptionHandler
import io.toro.fluxengine.exception.runtime.FluxRuntimeException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.manager.FluxManager

import java.util.concurrent.CancellationException

import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Builder
class FluxPostProcessor implements FutureCallback<FluxExecutionEntry> {

    private static Logger logger = LoggerFactory.getLogger(FluxPostProcessor.class)

    FluxContextService contextService
    FluxManager manager
    FluxRuntimeExceptionHandler exceptionHandler

    @Override
    void onSuccess(FluxExecutionEntry entry) {

        Flux flux = entry.flux
        FluxContext context = entry.context
        // This is null when the context's current state name matches no state in the flux, which
        // is treated as the end of the flux.
        FluxState currentState = flux.getStateByName(entry.context.currentState)

        if (currentState == null) {
            contextService.updateFluxContext(context)
            manager.terminateFlux(context.id)
        } else {
            // Only WAITING and WAITING_UNTIL are kept as they are, so a waiting context is not
            // rescheduled as pending.
            if (context.status != FluxStatus.WAITING && context.status != FluxStatus.WAITING_UNTIL)
                context.status = FluxStatus.PENDING

            contextService.updateFluxContext(context)
        }

    }

    @Override
    void onFailure(Throwable throwable) {
        if (causeWasNotCancellation(throwable)) {
            if (throwable instanceof FluxRuntimeException) {
                FluxRuntimeException fluxException = (throwable as FluxRuntimeException)
                // The context is saved before the handler runs, so the handler works on the
                // persisted failure state.
                contextService.updateFluxContext(fluxException.entry.context)
                exceptionHandler.accept(fluxException)
            } else {
                logger.error("Unexpected exception during state processing, exception is not of type $FluxRuntimeException", throwable)
            }
        }
    }

    private static boolean causeWasNotCancellation(Throwable throwable) {
        // getRootCause yields null for a throwable with no cause, so the throwable itself is then
        // checked.
        Throwable rootCause = ExceptionUtils.getRootCause(throwable) ?: throwable
        // Groovy's `in` on a Class also matches subclasses; e.g. an ExecutionException wrapping a
        // CancellationException resolves to CancellationException, so this returns false.
        return ![InterruptedException, CancellationException].find { rootCause.class in it }
    }

}

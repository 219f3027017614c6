/*
 * Runs one flux state and follows its transitions into the next states on the calling thread.
 * process first completes any transition left pending on the context, waits while the debugger
 * holds the state, and parks waiting states by setting their status and next run. Otherwise it
 * calls execute, which invokes the state's action as a Gloop service, pushes a history entry and
 * returns the event that chooses the transition, falling back to the auto-transition. process then
 * runs that transition through FluxTransitionProcessor and recurses into the new current state
 * when the latest history entry records a transition and no future run time is set.
 */
package io.toro.fluxengine;

import com.google.common.annotations.VisibleForTesting;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.debugger.FluxDebugger;
import io.toro.fluxengine.debugger.FluxExecutionEntry;
import io.toro.fluxengine.debugger.FluxStackTraceElement;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.debugger.FluxTransitionContext;
import io.toro.fluxengine.exception.runtime.FluxRuntimeException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxState;
import io.toro.fluxengine.model.FluxStateTransition;
import io.toro.fluxengine.model.converter.DefaultExceptionModelConverter;
import io.toro.fluxengine.model.converter.ExceptionModelConverter;
import io.toro.fluxengine.service.FluxGloopService;
import io.toro.fluxengine.util.GloopFactory;
import io.toro.fluxengine.util.GloopUtils;
import io.toro.fluxengine.util.WaitUtils;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;

import java.util.Deque;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultFluxStateProcessor implements FluxStateProcessor {

    private final static Logger logger = LoggerFactory.getLogger(DefaultFluxStateProcessor.class);
    private final FluxDebugger debugger;
    private final FluxTransitionProcessor transitionProcessor;
    private FluxEngineEventPublisher eventPublisher;
    private ExceptionModelConverter exceptionModelConverter;

    public DefaultFluxStateProcessor(FluxDebugger debugger, final FluxTransitionProcessor transitionProcessor) {
        this.debugger = debugger;
        this.transitionProcessor = transitionProcessor;
        // Until the setters replace them, events are dropped and exceptions are converted by the
        // default converter.
        this.eventPublisher = NoOpFluxEngineEventPublisher.getInstance();
        this.exceptionModelConverter = new DefaultExceptionModelConverter();
    }

    public void setEventPublisher(FluxEngineEventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    public void setExceptionModelConverter(ExceptionModelConverter exceptionModelConverter) {
        this.exceptionModelConverter = exceptionModelConverter;
    }

    @Override
    public void process(FluxState state, FluxStateContext stateContext) {
        // DefaultFluxProcessor may call this with a null state when only a transition is pending,
        // and such a call does nothing.
        if (state == null || stateContext == null) {
            return;
        }

        Flux flux = state.getFlux();
        FluxContext fluxContext = stateContext.getFluxContext();
        String stateName = stateContext.getName();
        FluxDebugContext debugContext = debugger.getFluxContext(fluxContext.getId());
        // A transition left pending on the context is completed first, using the context's current
        // state and its transition context, before the state given here runs.
        if (fluxContext.getCurrentTransition() != null) {
            String currentTransition = fluxContext.getCurrentTransition();
            FluxState currentState = flux.getStateByName(fluxContext.getCurrentState());
            FluxStateContext currentStateContext = fluxContext.getStateContext(fluxContext.getCurrentState());
            FluxStateTransition transition = currentState.getFluxStateTransitionByEvent(currentTransition);
            FluxTransitionContext transitionContext = currentStateContext.getTransitionContext(currentTransition);
            transitionProcessor.process(transition, transitionContext, currentTransition);
        }

        if (debugContext != null) {
            debugContext.setVariableContext(fluxContext, stateName);
            FluxExecutionEntry entry = new FluxExecutionEntry(flux, fluxContext);
            // Polls every 100 ms while the debugger holds this state. An interrupt, such as
            // DefaultFluxProcessor cancelling the task, abandons the state without running it.
            while (debugger.intercept(stateContext, entry)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    logger.debug("Debugger interceptor interrupted");
                    return;
                }
            }
        }

        String fluxName = fluxContext.getFluxName();
        long id = fluxContext.getId();
        logger.debug("Processing state state={} flux={}-{}", stateName, fluxName, id);
        GloopModel stateContent = GloopFactory.buildStateContentModel(fluxContext, stateContext);
        // A waiting state is parked the first time it is reached: the context is flagged waiting
        // and the action is not run. With an auto-transition the status becomes WAITING_UNTIL and
        // the next run time is computed from the state content and the wait setting; otherwise the
        // state waits for an event. Once the flag is set, a later pass runs the action.
        if (state.isWaiting() && !fluxContext.isWaiting()) {
            fluxContext.setWaiting(true);
            if (state.hasAutoTransition()) {
                logger.debug("Waiting until={} state={} flux={}-{}", state.getAutoTransition().getWait(), stateName, fluxName, id);
                fluxContext.setStatus(FluxStatus.WAITING_UNTIL);
                fluxContext.setNextRun(WaitUtils.computeForWait(stateContent, state.getAutoTransition().getWait()));
            } else {
                logger.debug("Waiting for event state={} flux={}-{}", stateName, fluxName, id);
                fluxContext.setStatus(FluxStatus.WAITING);
            }
            return;
        }

        String event = execute(state, stateContext, stateContent);

        if (state.isTerminalState()) {
            // Clearing the current state after a terminal state is what makes DefaultFluxProcessor
            // terminate the flux.
            fluxContext.setCurrentState(null);
            if (debugContext != null) {
                debugContext.setCurrentState(null);
            }
            return;
        }

        FluxStateTransition transition;
        // The sentinel event returned by execute selects the auto-transition; a state without one
        // logs an error and stops here.
        if (Objects.equals(event, "$fluxAutoTransition")) {
            transition = state.getAutoTransition();
            if (transition == null) {
                logger.error("{} does not declare an auto-transition.", state);
                return;
            }
        } else {
            transition = state.getFluxStateTransitionByEvent(event);
        }
        // The transition context is looked up by the transition's declared event, while the event
        // string actually raised is passed on.
        FluxTransitionContext transitionContext = fluxContext.getStateContext(stateName).getTransitionContext(transition.getEvent());
        transitionProcessor.process(transition, transitionContext, event);

        // continue with the next state when the latest history entry records a transition
        FluxStackTraceElement stackTraceElement = fluxContext.getExecutionHistory().peek();
        if (stackTraceElement == null || stackTraceElement.getTransition() == null)  {
            return;
        }
        // A next run time still in the future stops the chain so that the following state is not
        // started early.
        if (fluxContext.getNextRun() > System.currentTimeMillis()) {
            return;
        }
        FluxState nextState = flux.getStateByName(fluxContext.getCurrentState());
        FluxStateContext nextStateContext = fluxContext.getStateContext(nextState.getName());
        // Recursion: each chained state adds stack frames, and the whole chain runs on the same
        // thread.
        process(nextState, nextStateContext);
    }

    @VisibleForTesting
    String execute(FluxState state, FluxStateContext stateContext, GloopModel stateContent) {
        FluxContext fluxContext = stateContext.getFluxContext();
        String stateName = stateContext.getName();
        Flux flux = state.getFlux();
        eventPublisher.publish(new FluxEngineEvents.StateExecutionEvent(flux, fluxContext, stateName));
        logger.debug("Invoking action for state={} flux={}-{} action={}", stateName, fluxContext.getFluxName(), fluxContext.getId(), state.getAction());
        Throwable throwable = null;
        GloopExecutionContext executionContext = null;
        try {
            // The state content is assigned to the validation model both before and after the
            // action, so a failure in either assignment is handled like an action failure.
            GloopModel validationModel = GloopFactory.buildStateValidationModel(flux, state);
            validationModel.setValue(stateContent);
            executionContext = new GloopExecutionContext(stateContent);
            // For example, flux "orders" and state "ship" give the service name
            // "flux:orders:ship"; the state's action is added as its child.
            String serviceName = "flux:" + fluxContext.getFluxName() + ":" + stateName;
            FluxGloopService fluxGloopService = new FluxGloopService(serviceName);
            fluxGloopService.addChild(state.getAction());
            fluxGloopService.invokeService(executionContext);
            validationModel.setValue(stateContent);
        } catch (Throwable t) {
            // Every throwable is caught so that the history entry below is pushed whether or not
            // the action succeeds.
            throwable = t;
        } finally {
            if (executionContext != null) {
                executionContext.close();
            }
            // The entry has no transition, which process uses to tell a plain state run from a
            // completed transition at the top of the history.
            FluxStackTraceElement stackTraceElement = new FluxStackTraceElement(
                    fluxContext.getFluxName(), fluxContext.getCurrentState(), null, flux.getStateIndex(fluxContext.getCurrentState()));
            Deque<FluxStackTraceElement> executionHistory = fluxContext.getExecutionHistory();
            executionHistory.push(stackTraceElement);
            if (throwable != null) {
                // When the state declares a "$exception" transition, the failure becomes routing:
                // $fluxEvent is set to "$exception" and a model of the exception, built with the
                // history, goes into the state output. Otherwise the error is rethrown wrapped
                // with the flux and context.
                if (state.getTransitions().stream().anyMatch(t -> "$exception".equals(t.getEvent()))) {
                    GloopString event = new GloopString("$fluxEvent", "$exception");
                    GloopUtils.put(stateContent, event);
                    GloopModel exception = exceptionModelConverter.apply(throwable, executionHistory);
                    GloopUtils.put(stateContext.getOutput(), exception);
                } else {
                    throw new FluxRuntimeException(throwable, new FluxExecutionEntry(flux, fluxContext));
                }
            }
        }
        // An explicit $fluxEvent set by the action wins. Without one, action states and waiting
        // states with an auto-transition default to the auto-transition sentinel, and other states
        // return null.
        String event = (String) stateContent.get("$fluxEvent");
        if (event == null && (state.isActionState() || (state.isWaiting() && state.hasAutoTransition()))) {
            event = "$fluxAutoTransition";
        }
        // Debug variables are refreshed after the action so the debugger shows the values it
        // produced.
        FluxDebugContext debugContext = debugger.getFluxContext(fluxContext.getId());
        if (debugContext != null) {
            debugContext.setVariableContext(fluxContext, stateName);
        }
        eventPublisher.publish(new FluxEngineEvents.StateExecutedEvent(flux, fluxContext, stateName));
        return event;
    }

}

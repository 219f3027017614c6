/*
 * Spring configuration that declares the engine's shared beans. Most are built with no-argument
 * constructors. The exception handler and the context service take their collaborators as method
 * parameters, and the validator is given a fixed list of rules. Because the bean methods are
 * static, Spring can call them without first creating an instance of this configuration class. The
 * ApplicationContextHolder bean declared here is what lets other code look up the context
 * statically. In the develop profile, the FluxLoader used by the context service comes from
 * StandaloneContext.
 */
package io.toro.fluxengine.context

import io.toro.fluxengine.database.FluxContextRepository
import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.debugger.FluxDebuggerImpl
import io.toro.fluxengine.exception.handler.FluxRuntimeExceptionHandler
import io.toro.fluxengine.exception.handler.FluxRuntimeExceptionHandlerImpl
import io.toro.fluxengine.gloop.InvokeFluxStepRegister
import io.toro.fluxengine.model.serde.FluxMapper
import io.toro.fluxengine.service.FluxProcessService
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.context.FluxDefaultContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.manager.FluxManager
import io.toro.fluxengine.service.manager.impl.FluxManagerImpl
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.concurrency.FluxExecutorConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.concurrency.executor.FluxExecutor
import io.toro.fluxengine.service.manager.impl.concurrency.postprocessor.FluxPostProcessorFactory
import io.toro.fluxengine.service.manager.impl.concurrency.processor.FluxStateProcessorFactory
import io.toro.fluxengine.service.manager.impl.function.FluxContextProcessorFactory
import io.toro.fluxengine.service.manager.impl.function.ProcessWaitingStates
import io.toro.fluxengine.service.manager.impl.function.TriggerFluxServices
import io.toro.fluxengine.service.manager.impl.function.transition.ProcessTransition
import io.toro.fluxengine.validator.FluxValidator
import io.toro.fluxengine.validator.FluxValidatorImpl
import io.toro.fluxengine.validator.rule.AutoTransitionNonWaitingStateRule
import io.toro.fluxengine.validator.rule.AutoTransitionWaitingStateRule
import io.toro.fluxengine.validator.rule.NonWaitingStateShouldMapFluxEventRule
import io.toro.fluxengine.validator.rule.ValidMappingInTransitionRule
import io.toro.fluxengine.validator.rule.ValidTransitionWaitExpressionRule
import io.toro.fluxengine.validator.rule.WaitingStateShouldHaveTransitionRule

import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class CommonContext {


	@Bean
	static FluxMapper fluxMapper() {
		return new FluxMapper()
	}

	@Bean
	static FluxDebugger fluxDebugger() {
		return new FluxDebuggerImpl()
	}

	@Bean
	static FluxManager fluxManager() {
		return new FluxManagerImpl()
	}

	@Bean
	static FluxProcessService fluxProcessService() {
		return new FluxProcessService()
	}


	@Bean
	static FluxExecutor fluxExecutor() {
		return new FluxExecutor()
	}

	/**
	 * The bean name comes from the method name, so this FluxPostProcessorFactory is registered as
	 * callbackFactory and the state processor factory below as fluxTaskFactory; lookups by name
	 * must use those names.
	 */
	@Bean
	static FluxPostProcessorFactory callbackFactory() {
		return new FluxPostProcessorFactory()
	}

	@Bean
	static FluxConcurrencyUnit concurrencyUnit() {
		return new FluxExecutorConcurrencyUnit()
	}

	@Bean
	static FluxStateProcessorFactory fluxTaskFactory() {
		return new FluxStateProcessorFactory()
	}

	@Bean
	static FluxContextProcessorFactory contextProcessorFactory() {
		return new FluxContextProcessorFactory()
	}

	@Bean
	static TriggerFluxServices triggerProcessor() {
		return new TriggerFluxServices()
	}

	@Bean
	static ProcessWaitingStates waitingStateProcessor() {
		return new ProcessWaitingStates()
	}

	@Bean
	static ProcessTransition processTransition() {
		return new ProcessTransition()
	}

	/**
	 * Spring resolves both parameters by type, so the handler receives the FluxManager bean of
	 * this context along with the event publisher.
	 */
	@Bean
	static FluxRuntimeExceptionHandler fluxExceptionHandler(
			ApplicationEventPublisher publisher, FluxManager manager
	) {
		return new FluxRuntimeExceptionHandlerImpl(publisher, manager)
	}

	@Bean
	static InvokeFluxStepRegister invokeFluxStepRegister(){
		return new InvokeFluxStepRegister()
	}

	/**
	 * Registering the holder as a bean is what makes Spring call its setApplicationContext, which
	 * fills the static field that context() reads.
	 */
	@Bean
	static ApplicationContextHolder applicationContextHolder() {
		return new ApplicationContextHolder()
	}

	@Bean
	static FluxValidator fluxValidator() {
		// The rules are passed as one list literal, so a new rule is included only if it is added
		// to this list.
		return new FluxValidatorImpl([
				new AutoTransitionNonWaitingStateRule(),
				new AutoTransitionWaitingStateRule(),
				new WaitingStateShouldHaveTransitionRule(),
				new NonWaitingStateShouldMapFluxEventRule(),
				new ValidTransitionWaitExpressionRule(),
				new ValidMappingInTransitionRule()
		])
	}

	/**
	 * Built from the repository and loader beans, which are resolved by type; if either bean is
	 * absent from the context, startup fails.
	 */
	@Bean
	static FluxContextService fluxContextService(FluxContextRepository repository, FluxLoader loader) {
		return new FluxDefaultContextService(repository)
	}
}

/*
 * Keeps the Spring application context in a static field once Spring calls setApplicationContext,
 * so static code can reach it through context(), which returns an empty Optional until that call
 * has happened.
 */
package io.toro.fluxengine.context

import org.springframework.beans.BeansException
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

public final class ApplicationContextHolder implements ApplicationContextAware {
	private static ApplicationContext applicationContext

	static Optional<ApplicationContext> context() {
		return Optional.ofNullable(applicationContext)
	}

	void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ApplicationContextHolder.applicationContext = applicationContext
	}
}

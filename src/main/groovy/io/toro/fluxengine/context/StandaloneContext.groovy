/*
 * Active only in the develop profile. Supplies a scheduler, a loader that reads flux definitions
 * from the classpath folder packages/example/code/, an in-memory search over that loader, and a
 * gloop converter that is registered globally.
 */
package io.toro.fluxengine.context

import io.toro.fluxengine.gloop.DefaultFluxGloopConverter
import io.toro.fluxengine.gloop.FluxGloopConverter
import io.toro.fluxengine.model.serde.FluxMapper
import io.toro.fluxengine.scheduler.DefaultSchedulerManager
import io.toro.fluxengine.scheduler.SchedulerManager
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.service.loader.FluxLoaderImpl
import io.toro.fluxengine.service.search.FluxSearch
import io.toro.fluxengine.service.search.InMemoryFluxSearch
import io.toro.gloop.object.converter.GloopObjectConverterManager

import java.nio.file.Paths

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Configuration
@Profile("develop")
class StandaloneContext {


	@Bean
	static SchedulerManager schedulerManager() {
		return new DefaultSchedulerManager()
	}

	@Bean
	static FluxLoader fluxLoader(FluxMapper mapper) {
		FluxLoaderImpl loader = new FluxLoaderImpl(mapper)
		loader.addPath(StandaloneContext.classLoader.getResource("packages/example/code/"))
		// The dump path is the URL path of the classpath root with "data" appended; for example, a
		// root path of /app/classes/ gives /app/classes/data.
		loader.setDumpPath(Paths.get(StandaloneContext.classLoader.getResource("").toURI()).resolve("data"))
		return loader
	}

	@Bean
	static FluxSearch fluxSearch(FluxLoader loader) {
		return new InMemoryFluxSearch(loader)
	}

	@Bean
	static FluxGloopConverter fluxGloopConverter() {
		FluxGloopConverter converter = new DefaultFluxGloopConverter()
		// Registration goes into the static GloopObjectConverterManager, so it takes effect when
		// this bean is created, and the same instance is also returned as the bean.
		GloopObjectConverterManager.registerConverter(converter)
		return converter
	}

}

/*
 * Boots a Spring MVC web context inside an embedded Jetty server and sends every request through
 * one dispatcher servlet. start picks the Spring profiles from system properties before it
 * registers the configuration classes. That choice decides which repository bean exists: the
 * in-memory one here is skipped under 'database', and DatabaseContext's bean takes its place. main
 * resolves the port, then blocks on the running server until it stops.
 */
package io.toro.fluxengine

import io.toro.fluxengine.context.CommonContext
import io.toro.fluxengine.context.DatabaseContext
import io.toro.fluxengine.context.StandaloneContext
import io.toro.fluxengine.controller.FluxContextRepositoryController
import io.toro.fluxengine.controller.FluxManagerController
import io.toro.fluxengine.database.FluxContextRepository
import io.toro.fluxengine.database.InMemoryFluxContextRepository

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ErrorHandler
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext
import org.springframework.web.servlet.DispatcherServlet
import org.springframework.web.servlet.config.annotation.EnableWebMvc

/**
 * Starts the engine and its REST API in embedded Jetty. Settings (system properties): flux.port
 * (default 8080, or the first argument), and flux.db.url, flux.db.user, flux.db.password, which,
 * when flux.db.url is set, keep flux contexts in that database instead of memory.
 */
@Configuration
@EnableWebMvc
class FluxEngineServer {

    /**
     * Loads only when the 'database' profile is off, so this bean and DatabaseContext's repository
     * never load together.
     */
    @Bean
    @Profile('!database')
    static FluxContextRepository fluxContextRepository() {
        return new InMemoryFluxContextRepository()
    }

    static Server start(int port) {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext()
        // Profiles must be set before the context is used. Any non-empty flux.db.url turns on
        // 'database': unset gives ['develop'], set gives ['develop', 'database'].
        context.environment.setActiveProfiles(System.getProperty('flux.db.url') ? 'develop,database'.split(',') : ['develop'] as String[])
        context.register(FluxEngineServer, CommonContext, StandaloneContext, DatabaseContext,
                FluxManagerController, FluxContextRepositoryController)
        ServletContextHandler handler = new ServletContextHandler()
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), '/*')
        // Error responses leave out stack traces.
        handler.errorHandler = new ErrorHandler(showStacks: false)
        Server server = new Server(port)
        server.handler = handler
        // Returns a server that has already started, so the caller can join or stop it.
        server.start()
        return server
    }

    static void main(String[] args) {
        // The flux.port property wins; otherwise the first argument is read as an int; otherwise
        // 8080. For example, with no property and args ['9090'] the port is 9090; join then blocks
        // until the server stops.
        start(Integer.getInteger('flux.port', args ? args[0] as int : 8080)).join()
    }
}

package io.toro.fluxengine

import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * The same routes with contexts stored through HibernateFluxContextRepository, in an H2 database.
 */
class HibernateFluxApiTest extends FluxApiTest {

    @BeforeClass
    static void startServer() {
        System.setProperty('flux.db.url', 'jdbc:h2:mem:flux;DB_CLOSE_DELAY=-1')
        FluxApiTest.startServer()
    }

    @AfterClass
    static void stopServer() {
        System.clearProperty('flux.db.url')
        FluxApiTest.stopServer()
    }
}

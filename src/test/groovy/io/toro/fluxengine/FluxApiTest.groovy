/*
 * Drives the /flux-api routes over real HTTP against one server started for the whole class, with
 * test flux definitions added from the classpath folder flux-test. request sends JSON and returns
 * status plus body, parsed when it looks like JSON. execute starts a flux and gives back its
 * context id. await polls a context until it reaches a status or is gone. The tests share the
 * server and its context store, so they terminate or run to their end the contexts they start,
 * keeping tag-filtered listings in later tests predictable.
 */
package io.toro.fluxengine

import com.fasterxml.jackson.databind.ObjectMapper

import io.toro.fluxengine.context.ApplicationContextHolder
import io.toro.fluxengine.database.FluxContextRepository
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.service.loader.FluxLoader

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNotEquals
import static org.junit.Assert.assertTrue

/**
 * Every /flux-api route, through the server as FluxEngineServer starts it, with contexts in memory.
 */
class FluxApiTest {

    /**
     * One mapper both writes request bodies and reads response bodies.
     */
    static final ObjectMapper JSON = new ObjectMapper()
    static Server server
    /**
     * Set once in startServer and includes the port the server actually bound.
     */
    static String base

    @BeforeClass
    static void startServer() {
        // contexts dumped by an earlier server belong to ids of its own store, which this one reuses
        new File(FluxApiTest.classLoader.getResource('').toURI()).toPath().resolve('data').toFile().deleteDir()
        // Port 0 lets the server bind any free port; the real one is read back from the first
        // connector to build base.
        server = FluxEngineServer.start(0)
        base = "http://localhost:${((ServerConnector) server.connectors[0]).localPort}/flux-api"
        // The test definitions are added after start, through the loader bean of the application
        // context the server set up; a name like test.Removed maps to the folder test under
        // flux-test.
        ApplicationContextHolder.context().get().getBean(FluxLoader).addPath(FluxApiTest.classLoader.getResource('flux-test/'))
    }

    @AfterClass
    static void stopServer() {
        server.stop()
    }

    static Map request(String method, String path, Object body = null) {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection()
        connection.requestMethod = method
        // A body is sent only when given; doOutput must be set before the output stream is opened.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty('Content-Type', 'application/json')
            JSON.writeValue(connection.outputStream, body)
        }
        int status = connection.responseCode
        // HttpURLConnection throws on the input stream for error statuses, so from 400 up the
        // error stream is read; ?. gives null when there is no stream.
        String text = (status < 400 ? connection.inputStream : connection.errorStream)?.text
        // Only text starting with { or [ is parsed as JSON; other text stays a string and null
        // stays null.
        return [status: status, body: text?.startsWith('{') || text?.startsWith('[') ? JSON.readValue(text, Object) : text]
    }

    static long execute(String fluxName, Map body = [:]) {
        Map response = request('POST', "/execute/$fluxName", body)
        assertEquals(200, response.status)
        // as long also converts an id that Jackson parsed as an Integer.
        return response.body.contextId as long
    }

    /** Waits until the context answers with the given status, or is gone when status is null. */
    static Map await(long contextId, String status) {
        // Up to 100 polls 100 ms apart, about ten seconds, before failing.
        for (int i = 0; i < 100; i++) {
            Map response = request('GET', "/context?contextId=$contextId")
            // With a null status the wait ends on 404, which a context answers once it is deleted,
            // as a finished flux's context is.
            if (status == null ? response.status == 404 : response.body?.status == status) {
                return response.body
            }
            sleep(100)
        }
        throw new AssertionError("Context $contextId never reached ${status ?: 'its end'}")
    }

    @Test
    void eventToContextMovesItOnAndTheFinishedFluxIsDeleted() {
        long id = execute('example.EventFlux')
        assertEquals('waitForEvent', await(id, 'WAITING').currentState)
        Map response = request('POST', "/event/$id", [event: 'one', input: [text: 'HELLO']])
        assertEquals(200, response.status)
        // The event answer reports the waiting state the transition was taken from.
        assertEquals('waitForEvent', response.body.transition.state)
        await(id, null)
    }

    @Test
    void eventThroughTagsReachesOnlyTaggedWaitingContextsAndTriggersFluxes() {
        long tagged = execute('example.EventFlux', [tags: ['eventTag']])
        long untagged = execute('example.EventFlux')
        await(tagged, 'WAITING')
        await(untagged, 'WAITING')
        Map response = request('POST', '/event', [event: 'two', tags: ['eventTag'], input: [text: 'Hi']])
        // Only the tagged context is moved on: transitions holds one entry per context reached.
        assertEquals([tagged], response.body.transitions*.contextId*.toLong())
        await(tagged, null)
        assertEquals('WAITING', request('GET', "/context?contextId=$untagged").body.status)

        // greet reaches no waiting context but still starts one flux execution; an event nobody
        // handles yields an empty transitions list.
        response = request('POST', '/event', [event: 'greet'])
        assertEquals(1, response.body.executions.size())
        assertEquals([], request('POST', '/event', [event: 'nobodyWaits']).body.transitions)
        // The untagged context is still waiting, so it is terminated here.
        request('DELETE', "/terminate/$untagged")
    }

    @Test
    void terminateDeletesTheContextAndAnswers404ForAnUnknownOne() {
        long id = execute('example.EventFlux')
        await(id, 'WAITING')
        assertEquals(200, request('DELETE', "/terminate/$id").status)
        assertEquals(404, request('GET', "/context?contextId=$id").status)
        // A second terminate finds nothing, so it answers 404 as well.
        assertEquals(404, request('DELETE', "/terminate/$id").status)
    }

    @Test
    void contextsAreFilteredAndPaged() {
        long first = execute('example.EventFlux', [tags: ['listed']])
        long second = execute('example.EventFlux', [tags: ['listed', 'second']])
        await(first, 'WAITING')
        await(second, 'WAITING')
        // Repeated tag parameters must all match, so only second, carrying both tags, is listed.
        assertEquals([second], request('GET', '/contexts?tag=listed&tag=second').body*.id*.toLong())
        // Filters combine; both contexts match status, flux name and current state together.
        assertEquals(2, request('GET', '/contexts?tag=listed&status=WAITING&fluxName=example.EventFlux&currentState=waitForEvent').body.size())
        assertEquals(0, request('GET', '/contexts?tag=listed&fluxName=example.Greeting').body.size())
        List page = request('GET', '/contexts?tag=listed&limit=1&page=1').body
        assertEquals(1, page.size())
        // With one context per page, pages 0 and 1 each hold one of the two listed contexts, and
        // they differ.
        assertNotEquals(request('GET', '/contexts?tag=listed&limit=1&page=0').body[0].id, page[0].id)
        [first, second].each { request('DELETE', "/terminate/$it") }
    }

    @Test
    void stateContextAndTagsOfAContext() {
        long id = execute('example.EventFlux', [tags: ['a', 'b']])
        await(id, 'WAITING')
        Map state = request('GET', "/context/state?contextId=$id&stateName=waitForEvent")
        // The waiting state's input holds only text.
        assertEquals(['text'], state.body.input.keySet() as List)
        assertEquals(404, request('GET', "/context/state?contextId=$id&stateName=missing").status)

        // POST and PUT both add a tag and DELETE removes one, so a, b plus c and d minus a leaves
        // b, c, d.
        assertEquals(200, request('POST', "/context/tag?contextId=$id&tag=c").status)
        assertEquals(200, request('PUT', "/context/tag?contextId=$id&tag=d").status)
        assertEquals(200, request('DELETE', "/context/tag?contextId=$id&tag=a").status)
        assertEquals(['b', 'c', 'd'], request('GET', "/context?contextId=$id").body.tags.sort())
        // Without a tag parameter the route answers 400; an unknown context id answers 404.
        assertEquals(400, request('DELETE', "/context/tag?contextId=$id").status)
        assertEquals(404, request('POST', '/context/tag?contextId=987654&tag=c').status)
        request('DELETE', "/terminate/$id")
    }

    @Test
    void definitionByContextIdAndByFluxName() {
        long id = execute('example.EventFlux')
        Map definition = request('GET', "/definition?contextId=$id").body
        // Steps are written with the type names declared on Step, here invokeCode and mapline.
        assertEquals(['invokeCode', 'dumpInput'], [definition.states[0].action.type, definition.states[0].action.methodName])
        assertEquals('mapline', definition.states[1].transitions[0].lines[0].type)
        assertEquals('greet', request('GET', '/definition?fluxName=example.Greeting').body.startState)
        assertEquals(404, request('GET', '/definition?fluxName=example.Missing').status)
        assertEquals(404, request('GET', '/definition?contextId=987654').status)
        assertEquals(404, request('POST', '/execute/example.Missing', [:]).status)
        request('DELETE', "/terminate/$id")

        // A copy of EventFlux is written as test.Removed and started, then the file is deleted
        // while the context waits; the context still serves the definition it started with and
        // finishes after its event.
        File removed = new File(new File(FluxApiTest.classLoader.getResource('flux-test/test').toURI()), 'Removed.flux')
        removed.text = FluxApiTest.classLoader.getResource('packages/example/code/example/EventFlux.flux').text
        long running = execute('test.Removed')
        await(running, 'WAITING')
        removed.delete()
        assertEquals('dump', request('GET', "/definition?contextId=$running").body.startState)
        assertEquals(200, request('POST', "/event/$running", [event: 'one', input: [text: 'on']]).status)
        await(running, null)
    }

    @Test
    void repositoryKnowsItsContextsAndFiltersByEveryAttribute() {
        FluxContextRepository repository = ApplicationContextHolder.context().get().getBean(FluxContextRepository)
        // Contexts go straight into the repository, with no flux run.
        FluxContext both = repository.addContext(new FluxContext(fluxName: 'test.Attributes', attributes: [a: '1', b: '2']))
        FluxContext one = repository.addContext(new FluxContext(fluxName: 'test.Attributes', attributes: [a: '1']))
        // Attribute filtering requires every given pair, so only both, holding a and b, matches.
        assertEquals([both.id], repository.getAllFluxContexts(null, null, null, null, null, null, [a: '1', b: '2'], null, null)*.id)
        assertTrue(repository.exists(one.id))
        [both, one].each { repository.deleteContext(it.id) }
        assertFalse(repository.exists(one.id))
    }

    @Test
    void requestedStartStateAndTagsAreTakenCleaned() {
        // A requested start state is honoured, and tags are trimmed with blank ones dropped.
        long id = execute('example.EventFlux', [startState: 'waitForEvent', tags: [' spaced ', ' ']])
        Map context = await(id, 'WAITING')
        assertEquals(['waitForEvent', ['spaced']], [context.startState, context.tags])
        // An unknown start state falls back to the flux's own start state, dump.
        long fallback = execute('example.EventFlux', [startState: 'missing'])
        assertEquals('dump', request('GET', "/context?contextId=$fallback").body.startState)
        [id, fallback].each { request('DELETE', "/terminate/$it") }
    }

    @Test
    void timedWaitFiresOnItsOwn() {
        // The input delay of 1s overrides the definition's; the context waits until nextRun and
        // then runs on by itself.
        long id = execute('example.DelayedFlux', [input: [delay: '1s']])
        Map waiting = await(id, 'WAITING_UNTIL')
        assertTrue(waiting.nextRun > System.currentTimeMillis() - 1000)
        await(id, null)
        // The definition still shows 5s, so the run's input left the stored definition unchanged.
        assertEquals('5s', request('GET', '/definition?fluxName=example.DelayedFlux').body.input.delay)
    }

    @Test
    void invokeFluxStepStartsTheChildFlux() {
        long id = execute('example.Parent')
        Map parent = await(id, 'WAITING')
        // The invoke state's output holds the child flux's context id, which differs from the
        // parent's.
        long child = parent.stateContexts.invoke.output.contextId as long
        assertNotEquals(id, child)
        assertEquals(200, request('POST', "/event/$id", [event: 'done']).status)
        await(id, null)
    }

    @Test
    void debuggedFluxStopsAtItsBreakpointWithTheMappedInput() {
        long id = execute('example.EventFlux', [debugged: true, breakpoints: ['printOne']])
        await(id, 'WAITING')
        request('POST', "/event/$id", [event: 'one', input: [text: 'HELLO']])
        // Polls until the context sits at printOne; the further pause gives its state context time
        // to be written before it is read.
        for (int i = 0; i < 100 && request('GET', "/context?contextId=$id").body.currentState != 'printOne'; i++) {
            sleep(100)
        }
        sleep(500)
        Map context = request('GET', "/context?contextId=$id").body
        // At the breakpoint the input is already mapped while the action has not run, so
        // output.result is still null.
        assertEquals('HELLO', context.stateContexts.printOne.input.upperCaseOutput)
        assertEquals(null, context.stateContexts.printOne.output.result)
        request('DELETE', "/terminate/$id")
    }

    @Test
    void failingActionTakesTheExceptionTransitionOrEndsTheFlux() {
        Map recovered = await(execute('test.Recovering'), 'WAITING')
        assertEquals('wait', recovered.currentState)
        // The failing action's exception is kept under $exception in state a's output, and its
        // exception transition led to wait; test.Failing has no such transition, so its context
        // ends and is removed.
        assertTrue(recovered.stateContexts.a.output.'$exception'.message.contains('missing'))
        await(execute('test.Failing'), null)
    }

    @Test
    void definitionsBreakingARuleAreRejected() {
        // Each test definition breaks one validation rule or cannot be read; execute must answer
        // 400 with a message naming the flux and containing the rule's text for state a.
        [AutoTransitionNonWaitingState   : "State 'a': must declare an auto-transition",
         AutoTransitionWaitingState      : "State 'a': waits without a wait expression",
         WaitingStateShouldHaveTransition: "State 'a': waits but declares no transition",
         NonWaitingStateShouldMapFluxEvent: "State 'a': needs an action to set the event",
         ValidTransitionWaitExpression   : "State 'a': has an invalid wait expression",
         ValidMappingInTransition        : "State 'a': has a mapping line without from or to",
         Unreadable                      : 'Cannot deserialize value'].each { name, broken ->
            Map response = request('POST', "/execute/test.$name", [:])
            // The definition name is the assertion message, so a failure shows which definition
            // got through.
            assertEquals(name, 400, response.status)
            assertTrue(response.body.message, response.body.message.startsWith("Invalid flux definition for flux 'test.$name'") && response.body.message.contains(broken))
        }
    }
}

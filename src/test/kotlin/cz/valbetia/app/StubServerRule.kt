package cz.valbetia.app

import cz.valbetia.stubs.StubServer
import org.junit.rules.ExternalResource

/** Runs the API stand-in on 127.0.0.1 for one test and points the app's API base at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer(0).also { it.start() }
        System.setProperty(API_BASE_URL_PROPERTY, server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty(API_BASE_URL_PROPERTY)
    }
}

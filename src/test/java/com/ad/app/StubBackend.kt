package com.ad.app

import org.junit.rules.ExternalResource
import stub.StubServer

/**
 * Starts a fresh stub server on a free port of this machine before each test and points the
 * app's base URL at it; chain it outside the compose rule so the server is up before the app.
 */
class StubBackend : ExternalResource() {
    lateinit var server: StubServer
        private set

    override fun before() {
        server = StubServer().start(0)
        System.setProperty("app.baseUrl", server.baseUrl())
    }

    override fun after() {
        server.stop()
    }
}

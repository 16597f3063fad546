package com.caltezo.memberzone

import backend.BackendServer
import java.io.File

// Runs the backend replacement and makes it the JVM's http proxy, so every http:// call of the app reaches it.
object TestBackend {
    lateinit var server: BackendServer
    private var running = false

    /**
     * Does nothing while a server runs, so its users and orders carry over from test to test.
     */
    fun start(): Int? = if (running) null else restart()

    // A fresh server (empty state), optionally on other data, e.g. with maintenance on.
    fun restart(dataFile: File = File("stubs/backend/backend-data.json")): Int {
        if (running) server.stop()
        server = BackendServer(dataFile)
        val port = server.start()
        // Port 0 picked a free port. The default ProxySelector reads these properties for plain
        // http.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        running = true
        return port
    }

    // Takes the server down, so the app's calls fail; the next start() brings up a fresh one.
    fun stop() {
        server.stop()
        running = false
    }
}

package com.caltezo.memberzone

import backend.BackendServer

// Starts the backend replacement once and makes it the JVM's http proxy, so every http:// call of the app reaches it.
object TestBackend {
    val server = BackendServer()
    private val port by lazy {
        server.start().also {
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", it.toString())
        }
    }

    fun start() = port
}

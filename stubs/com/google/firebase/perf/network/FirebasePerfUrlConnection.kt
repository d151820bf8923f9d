/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection
 * (com.google.firebase:firebase-perf). The real package does not resolve beside this project's
 * Firebase stack, so it is not used. Performance tracing is not rebuilt: instrument hands the
 * connection back unchanged.
 */
package com.google.firebase.perf.network

import java.net.URLConnection

object FirebasePerfUrlConnection {

    @JvmStatic
    fun instrument(connection: URLConnection): URLConnection = connection
}

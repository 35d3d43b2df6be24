// Stand-in for Firebase Performance Monitoring's URL instrumentation. Monitoring only: the
// connection is handed back unchanged, so requests behave exactly as without it.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    fun instrument(connection: Any): Any = connection
}

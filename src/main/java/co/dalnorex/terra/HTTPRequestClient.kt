/*
 * Sends one HTTP request and optionally parses the response into a model class. Builder collects
 * the URL, method, headers, an optional JSON body and an optional response model, and build()
 * hands it to a client whose coroutine scope runs on Dispatchers.IO under its own Job.
 * getResponseFromRequest launches the request, waits for it to finish, passes the parsed result to
 * the callback and then cancels the scope; executeRequest does the same without a callback.
 * Failures are logged rather than thrown, so the caller just receives null.
 */
package co.dalnorex.terra

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.coroutines.CoroutineContext

internal class HTTPRequestClient(private val builder: Builder):
    CoroutineScope {
    /**
     * launch uses this scope's context, job plus Dispatchers.IO, so the network call never runs on
     * the calling thread.
     */
    private fun makeRequest(): Job {
        return launch { performRequest() }
    }

    private suspend fun performRequest() {
        val url = URL(builder.url)
        val conn: HttpURLConnection
        try {
            // If opening fails the method returns at once and data stays null; instrument wraps
            // the connection for Firebase Performance tracing.
            conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }

        conn.doInput = builder.input
        conn.doOutput = builder.output
        conn.requestMethod = builder.method
        conn.doInput = true
        conn.setRequestProperty("Content-Type", "application/json; utf-8")
        conn.setRequestProperty("Accept", "*/*")
        conn.setRequestProperty("Connection", "keep-alive")

        // These are set after the defaults, so a builder header with the same name, such as
        // Content-Type, replaces the default value.
        for ((key, value) in builder.headers) {
            conn.setRequestProperty(key, value)
        }

        // The body is written only after withOutput was called, and its JSON text is encoded as
        // UTF-8.
        if (builder.output) {
            try {
                val wr = DataOutputStream(conn.outputStream)
                wr.write(builder.dataToPost.toByteArray(StandardCharsets.UTF_8))
            } catch (e: IOException) {
                Log.e(TAG, "Failed to write data to endpoint: " + builder.url)
            }
        }
        try {
            // Reading responseCode sends the request and waits for the status; an IOException here
            // falls to the outer catch.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val stream = DataInputStream(conn.inputStream)
                if (builder.input) {
                    try {
                        val reader = BufferedReader(InputStreamReader(stream))
                        // Only the first line of the body is parsed into inputModel; an empty body
                        // makes readLine return null, so data stays null.
                        data = reader.readLine()?.let { builder.gson.fromJson(it, builder.inputModel) }
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Failed to de-serialise JSON response from $e")
                    }
                }
            }
            // Non-200 responses read the error stream, when there is one, and parse it into the
            // same input model as a success.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                // errorStream is null when the server sent no error body, and then nothing is
                // parsed.
                val stream = conn.errorStream?.let(::DataInputStream)
                if (builder.input && stream != null) {
                    try {
                        val reader = BufferedReader(InputStreamReader(stream))
                        data = reader.readLine()?.let { builder.gson.fromJson(it, builder.inputModel) }
                    } catch (e: IOException) {
                        Log.e(TAG, "Failed to read input from url: $url")
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "Failed to de-serialise JSON response from $e")
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error connecting to server, likely due to internet connection missing")
        } finally {
            // This runs on every path once the connection exists, including failed reads and
            // writes.
            conn.disconnect()
        }
    }

    /**
     * Each setter returns the same Builder for chaining; by default a request is a GET with no
     * body and no parsing.
     */
    internal class Builder {
        var url: String? = null
        var method = "GET"
        var gson: Gson = Gson()
        var input = false
        var inputModel: Class<*>? = null
        var output = false
        var headers = HashMap<String, String>()
        var dataToPost = ""
        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun method(method: String): Builder {
            this.method = method
            return this
        }

        fun setHeaders(headers: Map<String, String>): Builder {
            // The map is copied, so later changes to the caller's map do not reach the request.
            this.headers = HashMap(headers)
            return this
        }

        fun withInput(inputModel: Class<*>): Builder {
            input = true
            this.inputModel = inputModel
            return this
        }

        fun withOutput(data: Any): Builder {
            // This uses the builder's current gson, so any custom gson must be set before this
            // call.
            dataToPost = gson.toJson(data)
            output = true
            return this
        }

        fun withOutput(dataToPost: String): Builder {
            this.dataToPost = dataToPost
            output = true
            return this
        }

        fun build(): HTTPRequestClient {
            return HTTPRequestClient(this)
        }
    }

    /**
     * The callback runs once the job completes and gets null when nothing was parsed; cancel()
     * then ends this client's scope.
     */
    fun getResponseFromRequest(completion: (Any?) -> Unit) {
        makeRequest().invokeOnCompletion {
            completion(data)
            cancel()
        }
    }

    /**
     * performRequest writes this on an IO thread, and it is read only after the job has completed.
     */
    private var data: Any? = null

    fun executeRequest() {
        makeRequest().invokeOnCompletion { cancel() }
    }

    /**
     * Each client has its own Job, which is the parent of its launched coroutine and what cancel()
     * stops.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    companion object {
        const val TAG = "HTTPRequestClient"
    }
}

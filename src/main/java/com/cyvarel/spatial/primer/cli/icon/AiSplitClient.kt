/*
 * Uploads an image to a remote splitting service and waits for the result, in two calls that must
 * run in order. startGenerateTask sends the file as multipart form data and returns the server's
 * task_id. pollForResults then posts that id again and again until the server reports success,
 * reports failure, or five minutes pass. Both calls read the endpoint, credentials and timeouts
 * for the given channel from AiSplitTccManager, and both sign requests with the same SHA-256
 * value. Every reply is a JSON object whose "code" field decides the outcome, and any failure is
 * raised as a thrown Exception.
 */
package com.cyvarel.spatial.primer.cli.icon

import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal
import com.cyvarel.spatial.primer.cli.icon.tcc.AiSplitTccManager
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AiSplitClient {
    /**
     * Picked once, when the object is first used, as a random whole number below one billion, so
     * every request in one process sends the same device_id and signature, while a new run gets a
     * new id.
     */
    private val DEVICE_ID = (Math.random() * 1000000000).toLong()
    /**
     * Extra fields in server replies are ignored instead of failing the parse.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters;
        // for example, byte 0x0a becomes "0a".
        return digest.fold("") { acc, byte -> acc + "%02x".format(byte) }
    }

    /**
     * Returns the task_id from a code-0 reply, and throws on an empty URL, a non-200 status, a
     * non-zero code, or a missing or empty task_id.
     */
    fun startGenerateTask(imageFile: File, channel: String): String {
        val config = AiSplitTccManager.getCurrentRegionConfig(channel)
        val timeoutConfig = AiSplitTccManager.getConfig(channel).timeoutMs
        val appId = config.auth.appId
        val salt = config.auth.salt
        val genUrl = config.api.genUrl
        val ttEnv = config.api.ttEnv

        if (genUrl.isEmpty()) {
            throw Exception("AI Split generation URL is empty in configuration.")
        }

        // The polling method builds the same string, so a task's upload and its polls carry
        // identical signatures.
        val signature = sha256("$appId${DEVICE_ID}$salt")

        // The random UUID makes it unlikely that the boundary text appears inside the image bytes,
        // where it would cut the part short.
        val boundary = "----WebKitFormBoundary${UUID.randomUUID()}"
        val url = URL(genUrl)
        // NO_PROXY connects directly and ignores any system proxy settings.
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.doInput = true
        connection.connectTimeout = timeoutConfig.connect
        connection.readTimeout = timeoutConfig.read
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Asking for an uncompressed reply keeps the body plain text for readText, because
        // HttpURLConnection does not unzip gzip on its own.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (ttEnv.isNotEmpty()) {
            connection.setRequestProperty("X-Tt-Env", ttEnv)
        }

        // Each text part below is a boundary line, a header, a blank line, then the value and
        // CRLF; use closes the request stream once the closing boundary is written.
        DataOutputStream(connection.outputStream).use { out ->
            // app_id
            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"app_id\"\r\n\r\n")
            out.writeBytes("$appId\r\n")

            // device_id
            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n")
            out.writeBytes("$DEVICE_ID\r\n")

            // signature
            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"signature\"\r\n\r\n")
            out.writeBytes("$signature\r\n")

            // img_bytes
            out.writeBytes("--$boundary\r\n")
            out.writeBytes("Content-Disposition: form-data; name=\"img_bytes\"; filename=\"${imageFile.name}\"\r\n")
            // The part is labelled image/png whatever format the file really has.
            out.writeBytes("Content-Type: image/png\r\n\r\n")
            imageFile.inputStream().use { input ->
                input.copyTo(out)
            }
            // This CRLF ends the file part, so the next boundary starts on its own line instead of
            // running into the image data.
            out.writeBytes("\r\n")

            // end
            out.writeBytes("--$boundary--\r\n")
            out.flush()
        }

        // Reading responseCode sends the request and blocks until the status arrives or the read
        // timeout fails it.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
            val rootObj = jsonParser.parseToJsonElement(responseStr).jsonObject
            // A missing code becomes -1 and lands in the error branch; a code that is not an
            // integer makes int throw.
            val code = rootObj["code"]?.jsonPrimitive?.int ?: -1
            if (code == 0) {
                val dataObj = rootObj["data"]?.jsonObject
                val taskId = dataObj?.get("task_id")?.jsonPrimitive?.content
                if (taskId.isNullOrEmpty()) {
                    throw Exception("Failed to start AI split task: task_id is empty")
                }
                return taskId
            } else {
                val msg = rootObj["message"]?.jsonPrimitive?.content
                throw Exception("Failed to start AI split task: server returned code $code, msg: $msg")
            }
        } else {
            throw Exception("Failed to start AI split task: HTTP error ${connection.responseCode}")
        }
    }

    /**
     * Returns the "data" object from the first code-0 reply, and opens a new connection on each
     * pass of the loop.
     */
    fun pollForResults(taskId: String, channel: String): JsonObject {
        val config = AiSplitTccManager.getCurrentRegionConfig(channel)
        val timeoutConfig = AiSplitTccManager.getConfig(channel).timeoutMs
        val appId = config.auth.appId
        val salt = config.auth.salt
        val infoUrl = config.api.infoUrl
        val ttEnv = config.api.ttEnv

        if (infoUrl.isEmpty()) {
            throw Exception("AI Split info URL is empty in configuration.")
        }

        val signature = sha256("$appId${DEVICE_ID}$salt")
        val pollInterval = timeoutConfig.pollInterval
        // Unlike the poll interval and the connect and read timeouts, this limit is fixed and is
        // not taken from configuration.
        val maxWaitTime = 300000L // 5 minutes
        val startTime = System.currentTimeMillis()
        // Shown progress for replies that carry no usable progress value.
        var simulatedProgress = 0

        val terminal = Terminal()
        val progressAnim = terminal.progressAnimation {
            text("Waiting for AI processing...")
            percentage()
            progressBar()
        }
        progressAnim.start()
        // With a total of 100, each update value reads as a percentage.
        progressAnim.updateTotal(100)

        // Stop the animation however polling ends, so it never keeps drawing after an error
        try {
            // The elapsed time is checked only before each request, so the last poll and its sleep
            // can run past the limit.
            while (System.currentTimeMillis() - startTime < maxWaitTime) {
                // task_id is written as an escaped JSON string literal
                val body = """
                    {
                        "app_id": $appId,
                        "device_id": $DEVICE_ID,
                        "signature": "$signature",
                        "task_id": ${JsonPrimitive(taskId)}
                    }
                """.trimIndent()

                val url = URL(infoUrl)
                val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.doInput = true
                connection.connectTimeout = timeoutConfig.connect
                connection.readTimeout = timeoutConfig.read
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (ttEnv.isNotEmpty()) {
                    connection.setRequestProperty("X-Tt-Env", ttEnv)
                }

                connection.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
                    val rootObj = jsonParser.parseToJsonElement(responseStr).jsonObject
                    val code = rootObj["code"]?.jsonPrimitive?.int ?: -1

                    when (code) {
                        0 -> {
                            progressAnim.update(100L)
                            progressAnim.stop()
                            return rootObj["data"]?.jsonObject ?: throw Exception("Missing data in success response")
                        }
                        // Only this code keeps the loop running: it shows progress, sleeps for the
                        // poll interval, then posts again.
                        10002 -> {
                            val dataObj = rootObj["data"]?.jsonObject
                            // intOrNull turns a non-integer or absent progress into -1, which
                            // switches to simulated progress.
                            val progress = dataObj?.get("progress")?.jsonPrimitive?.intOrNull ?: -1
                            if (progress >= 0) {
                                progressAnim.update(progress.toLong())
                            } else {
                                // Rises by 5 per poll without real progress, so after 19 such
                                // polls it reaches 95 and stays there; real progress values don't
                                // change it.
                                if (simulatedProgress < 95) simulatedProgress += 5
                                progressAnim.update(simulatedProgress.toLong())
                            }
                            Thread.sleep(pollInterval.toLong())
                        }
                        else -> {
                            progressAnim.stop()
                            val msg = rootObj["message"]?.jsonPrimitive?.content
                            throw Exception("AI Split task failed with code $code: $msg")
                        }
                    }
                } else {
                    progressAnim.stop()
                    throw Exception("AI Split polling failed with HTTP error ${connection.responseCode}")
                }
            }

            progressAnim.stop()
            // Reached only when the loop condition fails, meaning no reply gave code 0 or a
            // failing code within the limit.
            throw Exception("AI Split task timed out after 5 minutes")
        } finally {
            progressAnim.stop()
        }
    }
}

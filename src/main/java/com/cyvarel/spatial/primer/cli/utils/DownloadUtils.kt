/*
 * Downloads a file over HTTP and can check a hex digest of the result. downloadFile first probes
 * the server with a one-byte range request and picks a thread count from the reported size. It
 * then either hands the whole job to downloadSingleThread, or splits the size into contiguous
 * ranges, downloads each into its own sibling part file on a fixed pool, and concatenates the
 * parts in order. The chunk workers share one AtomicLong byte counter that a separate progress
 * thread polls. Each worker adds bytes as it writes them and subtracts its attempt's share on
 * failure, and part files left by a failed run are resumed from their size on the next call.
 */
package com.cyvarel.spatial.primer.cli.utils

import com.github.ajalt.mordant.animation.progressAnimation
import com.github.ajalt.mordant.terminal.Terminal

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

object DownloadUtils {
    /**
     * Its interactive flag picks between an animated progress bar and plain percentage printing in
     * both download paths.
     */
    private val terminal = Terminal()

    /**
     * A totalSize of 0 means the size is unknown or the probe failed, and downloadFile then falls
     * back to a single stream.
     */
    data class ServerInfo(val totalSize: Long, val supportsRange: Boolean)

    /**
     * A 206 answer to the one-byte range request means ranges are honored, and the size is taken
     * from the number after the last slash of Content-Range: for example, "bytes 0-0/1048576"
     * gives 1048576. Otherwise Content-Length is used, and its -1 for "unknown" is clamped to 0.
     * Any exception yields ServerInfo(0, false), which sends downloadFile down the single-thread
     * path.
     */
    fun checkServerSupport(urlString: String): ServerInfo {
        return try {
            val url = URI(urlString).toURL()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Use Range: bytes=0-0 to trigger Content-Range header for size and support check
            conn.setRequestProperty("Range", "bytes=0-0")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            val responseCode = conn.responseCode
            val supportsRange = responseCode == HttpURLConnection.HTTP_PARTIAL

            val contentRange = conn.getHeaderField("Content-Range")
            val totalSize = if (supportsRange && contentRange != null) {
                val totalSizeText = contentRange.substringAfterLast('/')
                totalSizeText.toLongOrNull() ?: conn.contentLengthLong
            } else {
                conn.contentLengthLong
            }

            // Only the status and headers are needed, so the connection is dropped without reading
            // the body.
            conn.disconnect()
            ServerInfo(maxOf(0L, totalSize), supportsRange)
        } catch (e: Exception) {
            ServerInfo(0L, false)
        }
    }

    /**
     * Calculates byte ranges for each part of the file.
     */
    fun calculateChunkRanges(totalSize: Long, threadCount: Int): List<LongRange> {
        if (totalSize <= 0 || threadCount <= 0) return emptyList()
        // The integer division rounds down, and the last range absorbs the remainder: 10 bytes
        // over 3 threads gives 0..2, 3..5 and 6..9. When totalSize is below threadCount, partSize
        // is 0 and the earlier ranges are empty (0..-1), which downloadChunk treats as already
        // complete.
        val partSize = totalSize / threadCount
        return (0 until threadCount).map { i ->
            val start = i * partSize
            val end = if (i == threadCount - 1) {
                totalSize - 1
            } else {
                start + partSize - 1
            }
            start..end
        }
    }

    /**
     * Downloads a single chunk of the file.
     */
    private fun downloadChunk(
        urlString: String,
        targetPart: Path,
        range: LongRange,
        progressTracker: AtomicLong,
        maxRetries: Int = 3
    ): Boolean {
        // partBytesAdded records what this attempt has added to the shared counter, so the catch
        // block can take back exactly that amount and the total never counts a byte twice across
        // retries.
        for (attempt in 0 until maxRetries) {
            var partBytesAdded = 0L
            try {
                // Determine if we have a partial part file from a previous attempt
                val existingSize = if (targetPart.exists()) Files.size(targetPart) else 0L
                val expectedTotalSize = range.last - range.first + 1
                
                // An already full part file counts the whole range toward progress, even if the
                // file is larger than the range.
                if (existingSize >= expectedTotalSize) {
                    progressTracker.addAndGet(expectedTotalSize)
                    return true // Part is already complete
                }

                // For range 100..199 with 40 bytes on disk, this requests bytes=140-199.
                val resumeOffset = range.first + existingSize
                val requestRange = "bytes=$resumeOffset-${range.last}"

                val url = URI(urlString).toURL()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Range", requestRange)
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == HttpURLConnection.HTTP_OK) {
                    
                    // Integrity: Detect if server ignored Range header and sent the whole file
                    if (responseCode == HttpURLConnection.HTTP_OK && range.first > 0) {
                        throw Exception("Server ignored Range header and returned HTTP_OK for a partial request")
                    }

                    // Bytes already on disk are credited first so the shared total reflects the
                    // whole range, and they are withdrawn again below if the file must be
                    // overwritten.
                    progressTracker.addAndGet(existingSize) // Account for bytes we already have
                    partBytesAdded += existingSize
                    
                    // Appending is only correct when resuming with a 206 answer; any other case
                    // rewrites the part file from its start.
                    val openOptions = if (existingSize > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        arrayOf(StandardOpenOption.APPEND, StandardOpenOption.WRITE, StandardOpenOption.CREATE)
                    } else {
                        // If we got HTTP_OK, the server is sending the WHOLE file. 
                        // We must overwrite the .part file to avoid corruption.
                        if (existingSize > 0) {
                            progressTracker.addAndGet(-existingSize)
                            partBytesAdded -= existingSize
                        }
                        arrayOf(StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.CREATE)
                    }

                    conn.inputStream.buffered(128 * 1024).use { input ->
                        targetPart.outputStream(*openOptions).buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var bytesRead: Int
                            val endOffset = range.last
                            // A 200 answer starts at byte 0, so the whole range is read again
                            var bytesRemaining = if (responseCode == HttpURLConnection.HTTP_OK) expectedTotalSize else endOffset - resumeOffset + 1 // calculate how many bytes to read for this range

                            while (bytesRemaining > 0) {
                                // Capping each read at bytesRemaining stops a full-file 200 answer
                                // from writing past range.last into this part.
                                val toRead = minOf(buffer.size.toLong(), bytesRemaining).toInt()
                                bytesRead = input.read(buffer, 0, toRead)
                                if (bytesRead == -1) break
                                
                                output.write(buffer, 0, bytesRead)
                                progressTracker.addAndGet(bytesRead.toLong())
                                partBytesAdded += bytesRead.toLong()
                                bytesRemaining -= bytesRead
                            }
                            
                            // A stream that ends early goes to the catch block. The bytes written
                            // so far stay in the part file, so the next attempt resumes after
                            // them.
                            if (bytesRemaining > 0) {
                                throw Exception("Incomplete read: expected $bytesRemaining more bytes")
                            }
                        }
                    }
                    return true
                } else {
                    // A status other than 200 or 206 is retried after two seconds until the last
                    // attempt, which returns false.
                    if (attempt >= maxRetries - 1) return false
                    Thread.sleep(2000)
                }
            } catch (e: Exception) {
                // Reset tracker for this attempt's contribution, including pre-existing bytes
                progressTracker.addAndGet(-partBytesAdded)
                if (attempt >= maxRetries - 1) return false
                Thread.sleep(2000)
            }
        }
        // Every pass of the loop returns or retries, so this line is reached only when maxRetries
        // is zero or negative.
        return false
    }

    /**
     * Merges part files into the final target file.
     */
    private fun mergeFiles(partFiles: List<Path>, target: Path): Boolean {
        return try {
            // Parts are copied in list order, which matches the range order, so the bytes land in
            // file order. Any existing target is truncated first.
            target.outputStream(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).buffered(1024 * 1024).use { output ->
                for (partFile in partFiles) {
                    partFile.inputStream().buffered(1024 * 1024).use { input ->
                        input.copyTo(output)
                    }
                }
            }
            // Cleanup part files after success
            partFiles.forEach { it.deleteIfExists() }
            true
        } catch (e: Exception) {
            println("\nError merging files: ${e.message}")
            false
        }
    }

    /**
     * Thresholds check the probed size: 5 MB uses 2 threads, 30 MB uses 4 and 10 MB exactly also
     * uses 4, while 50 MB and above uses 8. No range support or an unknown size means one thread.
     */
    fun downloadFile(urlString: String, target: Path): Boolean {
        println("Initializing download...")
        val info = checkServerSupport(urlString)
        
        // Use more threads for larger files, but keep it reasonable.
        val threadCount = if (info.supportsRange && info.totalSize > 0) {
            when {
                info.totalSize < 10 * 1024 * 1024 -> 2
                info.totalSize < 50 * 1024 * 1024 -> 4
                else -> 8
            }
        } else {
            1
        }

        if (threadCount == 1) {
            return downloadSingleThread(urlString, target, info.totalSize)
        }

        val ranges = calculateChunkRanges(info.totalSize, threadCount)
        // Part names add a suffix to the target name, so data.bin gets data.bin.part0,
        // data.bin.part1 and so on beside it.
        val partFiles = ranges.mapIndexed { index, _ -> 
            target.resolveSibling("${target.fileName}.part$index")
        }
        val progressTracker = AtomicLong(0)
        // The pool has one thread per range, so all chunks download concurrently.
        val executor = Executors.newFixedThreadPool(threadCount)
        val tasks = ranges.mapIndexed { index, range ->
            Callable { downloadChunk(urlString, partFiles[index], range, progressTracker) }
        }

        println("Downloading with $threadCount threads...")
        
        var success = false
        var progressJob: Thread? = null
        try {
            if (terminal.info.interactive) {
                val progress = terminal.progressAnimation {
                    percentage()
                    progressBar()
                    completed()
                    speed()
                    timeRemaining()
                }
                progress.start()
                progress.updateTotal(info.totalSize)

                progressJob = Thread {
                    var lastProgress = 0L
                    try {
                        // Polls the shared counter every 100 ms and exits once it reaches the
                        // probed total or the thread is interrupted from the finally block below.
                        while (!Thread.currentThread().isInterrupted && lastProgress < info.totalSize) {
                            val current = progressTracker.get()
                            progress.update(current)
                            lastProgress = current
                            if (current < info.totalSize) Thread.sleep(100)
                        }
                    } catch (e: InterruptedException) {
                        progress.update(progressTracker.get())
                    } finally {
                        progress.stop()
                    }
                }.apply { start() }
            } else {
                // A percentage is printed only when it enters a new tens bucket: moving from 18%
                // to 23% prints "23%..". The loop runs until it is interrupted after the downloads
                // finish.
                progressJob = Thread {
                    var lastPercentShown = 0
                    print("Progress: ")
                    try {
                        while (!Thread.currentThread().isInterrupted) {
                            if (info.totalSize > 0) {
                                val current = progressTracker.get()
                                val percent = (current.toDouble() / info.totalSize * 100).toInt()
                                if (percent / 10 > lastPercentShown / 10) {
                                    print("$percent%..")
                                    lastPercentShown = percent
                                }
                            }
                            Thread.sleep(500)
                        }
                        println("100%")
                    } catch (e: InterruptedException) {
                    }
                }.apply { start() }
            }

            // invokeAll blocks until every chunk task has ended. downloadChunk catches its own
            // errors, so each future yields a plain Boolean, and one false result fails the whole
            // download.
            val results = executor.invokeAll(tasks)
            success = results.all { it.get() }
        } catch (e: Exception) {
            println("\nError during multipart download: ${e.message}")
        } finally {
            // The progress thread is interrupted and joined before any further output, so its
            // printing cannot interleave with the merge messages.
            progressJob?.interrupt()
            progressJob?.join() // Wait for it to stop
            executor.shutdownNow()
        }

        // On failure the part files are not removed, so a later call resumes each range from what
        // is already on disk.
        if (success) {
            println("Merging files...")
            if (mergeFiles(partFiles, target)) {
                println("Download Done!")
                return true
            }
        }

        println("Download failed.")
        return false
    }

    /**
     * Resumes into the target file itself with an open-ended Range header when the target already
     * exists. A 206 answer appends; a 200 answer truncates and restarts the count at zero. Each
     * retry reopens from the current file size.
     */
    private fun downloadSingleThread(urlString: String, target: Path, totalSizeHint: Long): Boolean {
        val maxRetries = 3
        for (attempt in 0 until maxRetries) {
            try {
                var downloadedBytes = if (target.exists()) Files.size(target) else 0L

                val url = URI(urlString).toURL()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                if (downloadedBytes > 0) {
                    conn.setRequestProperty("Range", "bytes=$downloadedBytes-")
                }

                val responseCode = conn.responseCode
                // Support both 200 OK and 206 Partial Content
                val isPartialContent = responseCode == HttpURLConnection.HTTP_PARTIAL
                val isOk = responseCode == HttpURLConnection.HTTP_OK
                
                if (isPartialContent || isOk) {
                    val contentLength = conn.contentLengthLong
                    
                    // If we resumed and got PARTIAL, the contentLength from header is the size of the REMAINING part.
                    // We need total size = downloadedBytes + contentLength.
                    val totalFileSize = when {
                        // With 400 bytes on disk and a Content-Length of 600 on the 206 answer,
                        // the total is 1000.
                        isPartialContent -> downloadedBytes + contentLength
                        // If we started fresh (downloadedBytes = 0) or got OK (meaning previous partial was rejected),
                        // contentLength is the total size; the hint from the earlier probe wins if it is larger or the length is unknown.
                        else -> maxOf(totalSizeHint, contentLength)
                    }
                    
                    val openOptions = if (isPartialContent) {
                        arrayOf(StandardOpenOption.APPEND, StandardOpenOption.WRITE, StandardOpenOption.CREATE)
                    } else {
                        // 200 OK means we are overwriting whatever is there.
                        downloadedBytes = 0
                        arrayOf(StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.CREATE)
                    }
                    
                    conn.inputStream.buffered(128 * 1024).use { input ->
                        target.outputStream(*openOptions).buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var bytesRead: Int
                            // Starts the printed percentage where the file already is: 250 of 1000
                            // bytes gives 25, shown as "Resuming at 25%..".
                            var lastPercentShown = if (totalFileSize > 0) (downloadedBytes.toDouble() / totalFileSize * 100).toInt() else 0

                            println("Downloading (Attempt ${attempt + 1}/$maxRetries)...")
                            
                            if (terminal.info.interactive) {
                                val progress = terminal.progressAnimation {
                                    percentage()
                                    progressBar()
                                    completed()
                                    speed()
                                    timeRemaining()
                                }
                                progress.start()
                                // Passes null when the size is unknown, so the animation runs
                                // without a fixed total.
                                progress.updateTotal(if (totalFileSize > 0) totalFileSize else null)
                                progress.update(downloadedBytes)
                                
                                var lastUpdate = System.currentTimeMillis()
                                try {
                                    while (input.read(buffer).also { bytesRead = it } != -1) {
                                        output.write(buffer, 0, bytesRead)
                                        downloadedBytes += bytesRead
                                        val now = System.currentTimeMillis()
                                        // Redraws are throttled to at most one per 100 ms; the
                                        // update after the loop shows the final count.
                                        if (now - lastUpdate >= 100) {
                                            progress.update(downloadedBytes)
                                            lastUpdate = now
                                        }
                                    }
                                    progress.update(downloadedBytes)
                                } finally {
                                    progress.stop()
                                }
                                
                                // A short stream throws into the retry path. The partial target
                                // remains, so the next attempt asks for only the missing tail.
                                if (totalFileSize > 0 && downloadedBytes < totalFileSize) {
                                    throw Exception("Incomplete read: expected $totalFileSize bytes, but only got $downloadedBytes bytes")
                                }
                            } else {
                                print("Progress: ")
                                if (lastPercentShown > 0) print("Resuming at $lastPercentShown%..")

                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    output.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead
                                    if (totalFileSize > 0) {
                                        val percent = (downloadedBytes.toDouble() / totalFileSize * 100).toInt()
                                        if (percent / 10 > lastPercentShown / 10) {
                                            print("$percent%..")
                                            lastPercentShown = percent
                                        }
                                    }
                                }
                                println("100%")
                                if (totalFileSize > 0 && downloadedBytes < totalFileSize) {
                                    throw Exception("Incomplete read: expected $totalFileSize bytes, but only got $downloadedBytes bytes")
                                }
                            }
                            println("Download Done!")
                            return true
                        }
                    }
                } else {
                    // Any other status is reported and retried after two seconds, until the last
                    // attempt.
                    println("\nServer returned HTTP $responseCode")
                    if (attempt >= maxRetries - 1) return false
                    Thread.sleep(2000)
                }
            } catch (e: Exception) {
                println("\nError during download: ${e.message}")
                if (attempt >= maxRetries - 1) {
                    println("Max retries reached. Download failed.")
                    return false
                }
                println("Retrying in 2 seconds...")
                Thread.sleep(2000)
            }
        }
        return false
    }

    /**
     * Streams the file through the named digest, SHA-1 by default, and compares lowercase hex with
     * the expected string, ignoring case. A missing file or an unknown algorithm name throws, and
     * that is reported as false.
     */
    fun verifyChecksum(file: Path, expectedChecksum: String, algorithm: String = "SHA-1"): Boolean {
        return try {
            val digest = MessageDigest.getInstance(algorithm)
            file.inputStream().buffered(128 * 1024).use { fis ->
                val buffer = ByteArray(128 * 1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val hashBytes = digest.digest()
            // Each byte becomes exactly two hex digits, with negative bytes formatted as unsigned,
            // so -1 gives "ff".
            val actualChecksum = hashBytes.joinToString("") { "%02x".format(it) }
            actualChecksum.equals(expectedChecksum, ignoreCase = true)
        } catch (e: Exception) {
            println("Error verifying checksum: ${e.message}")
            false
        }
    }
}

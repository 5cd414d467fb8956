package com.velneria.speech.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cancels one job: every loop that calls check() ends, and a model run under way is terminated.
 */
class GenerationControl {
    val cancelled = AtomicBoolean(false)
    private val running = mutableSetOf<OrtSession.RunOptions>()

    fun cancel() {
        cancelled.set(true)
        synchronized(running) { running.forEach { it.setTerminate(true) } }
    }

    fun check() {
        if (cancelled.get()) throw CancellationException("Stopped.")
    }

    fun run(session: OrtSession, feeds: Map<String, OnnxTensor>): OrtSession.Result =
        run(session, feeds, session.outputNames)

    fun run(session: OrtSession, feeds: Map<String, OnnxTensor>, outputs: Set<String>): OrtSession.Result =
        OrtSession.RunOptions().use { options ->
            synchronized(running) { running += options }
            try {
                // Checked after registering, so a cancel that came before is never missed.
                check()
                session.run(feeds, outputs, options)
            } catch (error: OrtException) {
                check()
                throw error
            } finally {
                synchronized(running) { running -= options }
            }
        }
}

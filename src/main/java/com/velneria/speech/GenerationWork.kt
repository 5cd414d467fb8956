/*
 * Holds at most one active GenerationControl under the instance lock. begin claims the slot and
 * throws if it is already taken. finish clears the slot only for the same instance, compared by
 * identity, so a stale control cannot release a newer run.
 */
package com.velneria.speech

import com.velneria.speech.engine.GenerationControl

class GenerationWork {
    private var owner: GenerationControl? = null

    @Synchronized
    fun begin(control: GenerationControl) {
        check(owner == null) { "Speech generation is already running." }
        owner = control
    }

    @Synchronized
    fun current(): GenerationControl? = owner

    @Synchronized
    fun owns(control: GenerationControl?): Boolean = control != null && owner === control

    @Synchronized
    fun finish(control: GenerationControl): Boolean {
        if (owner !== control) return false
        owner = null
        return true
    }
}

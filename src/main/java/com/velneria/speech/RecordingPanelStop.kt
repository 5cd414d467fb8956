/*
 * Wraps the view model as a no-argument function that calls stop on each invocation.
 */
package com.velneria.speech

class RecordingPanelStop(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.stop()
    }
}

/*
 * Turns the view model's finishVoiceRecording into an invocable zero-argument function.
 */
package com.velneria.speech

class VoicesContentFinishVoiceRecording(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.finishVoiceRecording()
    }
}

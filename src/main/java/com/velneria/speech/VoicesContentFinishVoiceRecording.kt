package com.velneria.speech

/**
 * Callback that forwards to viewModel.finishVoiceRecording() with no arguments.
 */
private class VoicesContentFinishVoiceRecording(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.finishVoiceRecording()
    }
}

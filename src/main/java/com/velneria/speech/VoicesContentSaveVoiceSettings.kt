/*
 * Delegates every invocation directly to saveVoiceSettings on the wrapped view model.
 */
package com.velneria.speech

class VoicesContentSaveVoiceSettings(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.saveVoiceSettings()
    }
}

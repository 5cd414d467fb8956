/*
 * Forwards each string it receives, unchanged, to the view model's editVoiceTest method.
 */
package com.velneria.speech

class VoicesContentEditVoiceTest(
    private val viewModel: SpeechViewModel,
) : Function1<String, Unit> {
    override fun invoke(voiceTest: String) {
        viewModel.editVoiceTest(voiceTest)
    }
}

/*
 * Calls the view model's stop, the same delegation as RecordingPanelStop performs.
 */
package com.velneria.speech

class VoicesContentStop(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.stop()
    }
}

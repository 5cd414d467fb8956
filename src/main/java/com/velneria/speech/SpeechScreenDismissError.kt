/*
 * Adapts the view model's dismissError into a plain zero-argument Kotlin function.
 */
package com.velneria.speech

class SpeechScreenDismissError(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissError()
    }
}

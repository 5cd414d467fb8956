/*
 * Exposes the view model's acceptDocument as a function value taking no arguments.
 */
package com.velneria.speech

class SpeechScreenAcceptDocument(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.acceptDocument()
    }
}

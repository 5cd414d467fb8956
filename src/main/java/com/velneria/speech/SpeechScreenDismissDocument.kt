/*
 * Calling this function object runs dismissDocument on the held view model.
 */
package com.velneria.speech

class SpeechScreenDismissDocument(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissDocument()
    }
}

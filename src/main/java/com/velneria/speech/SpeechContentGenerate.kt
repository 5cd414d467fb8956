/*
 * Each invocation of this no-argument function forwards to the view model's generate.
 */
package com.velneria.speech

class SpeechContentGenerate(
    private val viewModel: SpeechViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.generate()
    }
}

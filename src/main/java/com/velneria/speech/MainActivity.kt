/*
 * Hosts the Compose screen. The view model is held by the application, so it outlives activity
 * recreation. onStart and onStop report foreground and background, skipping the stop caused by a
 * configuration change.
 */
package com.velneria.speech

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private val model: SpeechViewModel by lazy { (application as SpeechApplication).model }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { VelneRiaTheme { SpeechScreen(model) } }
    }

    override fun onStart() {
        super.onStart()
        model.onForeground()
    }

    override fun onStop() {
        if (!isChangingConfigurations) model.onBackground()
        super.onStop()
    }
}

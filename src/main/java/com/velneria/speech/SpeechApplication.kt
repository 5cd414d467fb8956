package com.velneria.speech

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** Retains the view model for the complete application process lifetime. */
class SpeechApplication : Application(), ViewModelStoreOwner {
    /**
     * Owned by the application so the view model outlives every activity.
     */
    private val appViewModelStore = ViewModelStore()
    override val viewModelStore: ViewModelStore get() = appViewModelStore

    /** The application-scoped view model, created on first use. */
    val model by lazy {
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(this),
        )[SpeechViewModel::class.java]
    }

    override fun onTerminate() {
        // Clearing the store lets the view model run its cleanup; onTerminate is not called on
        // real devices, so this is not guaranteed.
        viewModelStore.clear()
        super.onTerminate()
    }
}

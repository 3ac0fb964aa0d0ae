package com.norraren

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand: there is no manifest merging to bring in its androidx.startup initializer. */
class NorrarenApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}

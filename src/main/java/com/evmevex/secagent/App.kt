package com.evmevex.secagent

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager initialise on demand: no merged manifest brings its startup provider here. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}

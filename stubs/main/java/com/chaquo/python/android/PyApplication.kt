// Stand-in for Chaquopy's com.chaquo.python.android.PyApplication (see Python.kt): the manifest's application,
// starting Python in onCreate. Robolectric creates the application again for each test while the stand-in's
// static state stays, so a Python already started is kept.
package com.chaquo.python.android

import android.app.Application
import com.chaquo.python.Python

open class PyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (!Python.isStarted()) Python.start(AndroidPlatform(this))
    }
}

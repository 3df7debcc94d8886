// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (see Python.kt): what Python.start takes.
// The stand-in's modules need nothing from the context.
package com.chaquo.python.android

import android.content.Context

class AndroidPlatform(@Suppress("UNUSED_PARAMETER") context: Context)

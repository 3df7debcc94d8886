// Stand-in for Chaquopy's com.chaquo.python.Python (its Java classes need Chaquopy's native Python for Android,
// which nothing here can load). Called members only: start, isStarted, getInstance, getModule. The app's two
// Python modules are Kotlin here (Modules.kt); "sys" holds sys.modules, the cache that getModule imports into.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform

class Python private constructor() {
    // sys.modules: module name → module; a popped module is imported afresh (new state) by the next getModule.
    private val modules = mutableMapOf<String, Any>()

    fun getModule(name: String): PyObject = synchronized(modules) {
        PyObject(modules.getOrPut(name) {
            when (name) {
                "sys" -> PyModule("sys", mapOf("modules" to modules))
                "extractor" -> extractorModule()
                "downloader" -> downloaderModule()
                else -> throw PyException("ModuleNotFoundError: No module named '$name'")
            }
        })
    }

    companion object {
        private var instance: Python? = null

        @JvmStatic @Synchronized
        fun start(@Suppress("UNUSED_PARAMETER") platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            instance = Python()
        }

        @JvmStatic @Synchronized
        fun isStarted(): Boolean = instance != null

        @JvmStatic @Synchronized
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }
}

// Stand-in for Chaquopy's com.chaquo.python.PyObject: a Python object seen from Java. Like Chaquopy's it is an
// AbstractMap<String, PyObject> of the object's attributes (get = getattr); callAttr calls a method, turning
// PyObject arguments back into their objects, and returns null for None. Errors come out as PyException.
package com.chaquo.python

import java.util.AbstractMap

class PyObject internal constructor(private val obj: Any) : AbstractMap<String, PyObject>() {

    private fun attributes(): Map<String, Any?> = when (obj) {
        is PyModule -> obj.attributes
        is MutableMap<*, *> -> mapOf("pop" to PyFunction { args ->  // dict.pop(key[, default])
            if (obj.containsKey(args[0])) obj.remove(args[0])
            else if (args.size > 1) args[1]
            else throw PyException("KeyError: '${args[0]}'")
        })
        else -> emptyMap()
    }

    override fun get(key: String): PyObject? = attributes()[key]?.let { PyObject(it) }

    override val entries: MutableSet<MutableMap.MutableEntry<String, PyObject>>
        get() = attributes().entries.filter { it.value != null }
            .mapTo(mutableSetOf()) { SimpleEntry(it.key, PyObject(it.value!!)) }

    fun callAttr(key: String, vararg args: Any?): PyObject? {
        val function = attributes()[key] as? PyFunction
            ?: throw PyException("AttributeError: '$this' has no method '$key'")
        val result = try {
            function.call(args.map { if (it is PyObject) it.obj else it })
        } catch (e: PyException) {
            throw e
        } catch (e: Exception) {
            throw PyException("${e.javaClass.simpleName}: ${e.message}", e)
        }
        return result?.let { it as? PyObject ?: PyObject(it) }
    }

    // str(obj); equality and hash are the object's, as Python's == (not the attribute map's).
    override fun toString(): String = if (obj is PyModule) "<module '${obj.name}'>" else obj.toString()
    override fun equals(other: Any?): Boolean = obj == (if (other is PyObject) other.obj else other)
    override fun hashCode(): Int = obj.hashCode()
}

/** Chaquopy's exception for a Python error. */
class PyException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

internal class PyModule(val name: String, val attributes: Map<String, Any?>)

internal fun interface PyFunction {
    fun call(args: List<Any?>): Any?
}

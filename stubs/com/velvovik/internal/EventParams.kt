// Stand-in for the CAS mediation SDK's EventParams, written from its callers (the bid sources): a
// JSON writer. key() names the next value; token() opens (kind 3 "{", kind 1 "[") or, with the
// enclosing kind as second argument, closes a nested object or array.
package com.velvovik.internal

import org.json.JSONObject

class EventParams {
    private val out = StringBuilder()
    /** Whether the object or array being written has a member yet, per open level. */
    private val hasMember = ArrayList<Boolean>()
    private var afterKey = false

    private fun separate() {
        if (afterKey) {
            afterKey = false
            return
        }
        if (hasMember.isNotEmpty()) {
            if (hasMember[hasMember.size - 1]) out.append(',')
            hasMember[hasMember.size - 1] = true
        }
    }

    fun key(name: String): EventParams {
        separate()
        out.append(JSONObject.quote(name)).append(':')
        afterKey = true
        return this
    }

    fun value(value: String?): EventParams {
        separate()
        out.append(if (value == null) "null" else JSONObject.quote(value))
        return this
    }

    fun value(value: Int): EventParams {
        separate()
        out.append(value)
        return this
    }

    fun value(value: Long): EventParams {
        separate()
        out.append(value)
        return this
    }

    fun value(value: Double): EventParams {
        separate()
        out.append(JSONObject.numberToString(value))
        return this
    }

    /** Opens an object or array: [text] is its opening bracket. */
    fun token(kind: Int, text: String): EventParams {
        separate()
        out.append(text)
        hasMember.add(false)
        return this
    }

    /** Closes the innermost object or array of [kind]: [text] is its closing bracket. */
    fun token(kind: Int, parent: Int, text: String): EventParams {
        if (hasMember.isNotEmpty()) hasMember.removeAt(hasMember.size - 1)
        out.append(text)
        return this
    }

    override fun toString(): String = out.toString()
}

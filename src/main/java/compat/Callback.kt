/*
 * Declares two notifications carrying integer values, one also a flag.
 */
package compat

interface Callback {
    fun onUpdate(first: Int, second: Int, third: Int, flag: Boolean)

    fun onChange(first: Int, second: Int, third: Int, fourth: Int)
}

/*
 * Read-only list over an enum's constant array. Ordinals give constant-time lookups, with no
 * scanning.
 */
package enums

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) :
    AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int
        get() = entries.size

    // An element belongs here only if it sits at its own ordinal.
    override fun contains(element: T): Boolean {
        return entries.getOrNull(element.ordinal) === element
    }

    /**
     * An out-of-range index throws with both index and size in the message.
     */
    override fun get(index: Int): T {
        return entries.getOrElse(index) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    /**
     * Each constant can sit only at its own ordinal, so first and last index match.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)

}

/*
 * Exposes strings as a Grouping keyed by each string itself, so eachCount tallies repeated values.
 */
package app.cloud

import kotlin.collections.Grouping

class StringGrouping(val s : Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return s.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}

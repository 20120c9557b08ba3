package app.collections

/**
 * Appends all elements of the given [elements] collection to this MutableCollection.
 * @return `true` if the collection was modified.
 */
fun <T> MutableCollection<in T>.addAllElements(elements: Iterable<T>): Boolean {
    return when (elements) {
        is Collection<T> -> this.addAll(elements)
        else -> {
            // Plain iterables are added one at a time; the result is true if at least one add
            // changed this collection.
            var result = false
            for (item in elements)
                if (add(item)) result = true
            result
        }
    }
}

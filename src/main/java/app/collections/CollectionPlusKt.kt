package app.collections

/**
 * Returns a list containing all elements of the original collection and then all elements of the given [elements] iterable.
 */
fun <T> Collection<T>.plusElements(elements: Iterable<T>): List<T> {
    if (elements is Collection) {
        // Both sizes are known, so the list is sized once to hold every element.
        val result = ArrayList<T>(this.size + elements.size)
        result.addAll(this)
        result.addAll(elements)
        return result
    } else {
        val result = ArrayList<T>(this)
        result.addAllElements(elements)
        return result
    }
}

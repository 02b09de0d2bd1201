// Stand-ins for ExoPlayer's immutable list and its builder (library internals, not served here).
package lists

class FrozenList private constructor(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    companion object {
        @JvmStatic
        fun copyOf(items: Collection<*>) = FrozenList(ArrayList(items))
    }
}

class ListBuilder {
    private val items = ArrayList<Any?>()

    fun add(item: Any?) = apply { items.add(item) }

    fun build() = FrozenList.copyOf(items)
}

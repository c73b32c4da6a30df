/*
 * Provides a Consumer that discards every value, for use as a default callback.
 */
package unified.vpn.sdk

class EmptyConsumer<T> private constructor() : Consumer<T> {

    override fun accept(t: T) {
        // ignore
    }

    companion object {

        @JvmStatic
        fun <T> getEmptyConsumer(): Consumer<T> {
            return EmptyConsumer()
        }
    }
}

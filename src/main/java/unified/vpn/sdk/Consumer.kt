/*
 * Declares a callback that takes one value and may throw any Exception.
 */
package unified.vpn.sdk

interface Consumer<T> {
    @Throws(Exception::class)
    fun accept(t: T)
}

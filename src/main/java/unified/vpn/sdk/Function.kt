/*
 * Declares a mapping from T to R that may throw any Exception.
 */
package unified.vpn.sdk

interface Function<T, R> {
    @Throws(Exception::class)
    fun apply(t: T): R
}

package app.scan

/**
 * Suspending handler that accepts a string and ignores it.
 */
class IgnoreStringAction {
    /**
     * Returns at once without suspending, whatever string is passed, empty included.
     */
    suspend fun runWith(s: String) {
        // Intentionally does nothing.
    }
}

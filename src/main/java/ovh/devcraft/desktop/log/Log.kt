package ovh.devcraft.desktop.log

/**
 * Plain console logger used by the mesh; warnings and errors go to standard error.
 */
object Log {
    fun d(message: String) = println("D/ $message")

    fun i(message: String) = println("I/ $message")

    fun w(message: String) = System.err.println("W/ $message")

    fun e(message: String, throwable: Throwable? = null) {
        // Only the throwable's toString is appended, in brackets, and no stack trace is printed.
        System.err.println("E/ $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}

package messaging

// Receives the progress lines of a native library lookup.
interface Logger {
    fun log(format: String, vararg args: Any?)
}

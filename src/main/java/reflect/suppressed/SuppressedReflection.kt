/*
 * Looks up Throwable's public addSuppressed(Throwable) and getSuppressed methods once by
 * reflection; each is null if absent.
 */
package reflect.suppressed

object SuppressedReflection {
    val addSuppressedMethod = Throwable::class.java.methods.firstOrNull { method ->
        method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
    }

    val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { method ->
        method.name == "getSuppressed" }
}

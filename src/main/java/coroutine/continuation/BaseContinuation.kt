package coroutine.continuation

import kotlin.coroutines.Continuation

internal abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {
    /**
     * Called once the continuation has finished, to hand back what its interceptor gave it.
     */
    protected open fun releaseIntercepted() {}

    override fun toString(): String = "Continuation at ${javaClass.name}"
}

/*
 * Base continuation that keeps a coroutine context, by default the completion's context. When
 * finished, it hands its intercepted continuation back to the context's ContinuationInterceptor.
 */
package coroutine.continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

internal abstract class AbstractContinuationImpl(
    completion: Continuation<Any?>?,
    private val contextOrNull: CoroutineContext?,
) : BaseContinuation(completion) {

    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    /**
     * Throws if neither a context nor a completion was supplied.
     */
    override val context: CoroutineContext
        get() = contextOrNull!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    /**
     * Releasing needs an interceptor in the context, else !! throws.
     */
    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        // Marks this continuation as finished so it is not released twice.
        this.intercepted = CompletedContinuation
    }
}

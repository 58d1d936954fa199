/*
 * Base for suspending lambdas that records its arity.
 */
package coroutine.continuation

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection
import kotlin.coroutines.Continuation

internal abstract class Lambda(override val arity: Int, completion: Continuation<Any?>?) :
    AbstractContinuationImpl(completion),
    FunctionBase<Any?> {

    /**
     * Without a completion it renders as a lambda through Reflection.
     */
    override fun toString(): String =
        if (completion == null) {
            Reflection.renderLambdaToString(this)
        } else {
            super.toString()
        }
}

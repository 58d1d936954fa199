/*
 * Checks small library pieces on their own under Robolectric. They are an enum entries list
 * indexed by ordinal, reflective access to Throwable's suppressed exceptions, the context and text
 * of continuation bases, and window insets built from an activity's window.
 */
package library

import coroutine.continuation.AbstractContinuationImpl
import coroutine.continuation.Lambda
import enums.EnumEntriesList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import reflect.suppressed.SuppressedReflection
import ui.windowinsets.WindowInsetsProvider

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest{
	enum class Side{ LEFT, RIGHT, TOP }

	/**
	 * Lets the test call releaseIntercepted; resumeWith does nothing.
	 */
	private class Step(completion:Continuation<Any?>?):AbstractContinuationImpl(completion){
		override fun resumeWith(result:Result<Any?>){}
		fun release() = releaseIntercepted()
	}

	/**
	 * A one-argument lambda: Lambda gets arity 1 and the Function1 type, whose toString the test
	 * checks.
	 */
	private class Block(completion:Continuation<Any?>?):Lambda(1, completion), (Any?) -> Any?{
		override fun invoke(value:Any?) = value
		override fun resumeWith(result:Result<Any?>){}
	}

	@Test
	fun enumEntriesListFollowsOrdinals(){
		// TOP is left out, so it is neither contained nor found.
		val entries = EnumEntriesList(arrayOf(Side.LEFT, Side.RIGHT))
		assertEquals(2, entries.size)
		assertEquals(Side.RIGHT, entries[1])
		assertTrue(entries.contains(Side.LEFT))
		assertFalse(entries.contains(Side.TOP))
		assertEquals(1, entries.indexOf(Side.RIGHT))
		assertEquals(-1, entries.lastIndexOf(Side.TOP))
		val error = runCatching{ entries[-1] }.exceptionOrNull()
		// An out-of-range index throws with both the index and the size in the message.
		assertEquals("index: -1, size: 2", error?.message)
	}

	@Test
	fun suppressedReflectionReachesThrowable(){
		val main = IllegalStateException()
		// Both methods are looked up reflectively and may be null; here they must exist on
		// Throwable.
		SuppressedReflection.addSuppressedMethod!!.invoke(main, RuntimeException("inner"))
		val suppressed = SuppressedReflection.getSuppressedMethod!!.invoke(main) as Array<*>
		assertEquals("inner", (suppressed.single() as Throwable).message)
	}

	@Test
	fun continuationsTakeTheirCompletionsContext(){
		val context:CoroutineContext = EmptyCoroutineContext
		val completion = Continuation<Any?>(context){}
		val step = Step(completion)
		assertSame(context, step.context)
		// Only checks that releasing a step that was never intercepted does not throw.
		step.release()
		// Without a completion there is no context to take, so reading it fails.
		assertTrue(runCatching{ Step(null).context }.isFailure)
		assertTrue(Block(null).toString().startsWith("Function1<"))
		// With a completion the text names the continuation; without one it names the function
		// type.
		assertTrue(Block(completion).toString().startsWith("Continuation at "))
	}

	@Test
	fun windowInsetsComeFromTheWindowMetrics(){
		val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
		// Only checks that the activity's insets convert to a platform WindowInsets.
		assertNotNull(WindowInsetsProvider.createWindowInsets(activity).toWindowInsets())
	}
}

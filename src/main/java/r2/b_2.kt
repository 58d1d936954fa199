package r2

// The two calls a disposer answers; MainActivity gives b when the engine is cleaned up.
interface b_2{
	fun a()
	fun b()
}

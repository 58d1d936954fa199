/*
 * Appends frame byte arrays to a file and keeps an in-memory index from time to file position for
 * reading back the frame nearest a requested time. Writing ends with commit, which stores the
 * frame count, syncs, closes and renames the file, after which reads no longer demand a close
 * match. Every method locks the instance.
 */
package app.preview

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.TreeMap

// Each record holds the frame time, the frame length and the frame bytes; the frame count sits at offset 8
class PreviewFileCache(
	var file:File,
	var output:RandomAccessFile?,
):Closeable{
	var committed = false
	val index = TreeMap<Long, FrameEntry>()

	@Synchronized
	@Throws(IOException::class)
	fun append(timeUs:Long, bytes:ByteArray){
		require(timeUs >= 0L && !index.containsKey(timeUs))
		require(bytes.size in 1..2097152 && index.size < 200000)
		val output = output ?: throw IllegalStateException("Preview file is read-only")
		check(output.length() + 12 + bytes.size <= 134217728L){"Preview cache limit reached"}
		output.seek(output.length())
		output.writeLong(timeUs)
		output.writeInt(bytes.size)
		// The pointer after the time and length fields is where the frame bytes start, so the
		// index stores that byte offset directly.
		val filePointer = output.filePointer
		output.write(bytes)
		index[timeUs] = FrameEntry(bytes.size, timeUs, filePointer)
	}

	@Synchronized
	fun hasFrame(timeUs:Long):Boolean = index.containsKey(timeUs)

	@Synchronized
	@Throws(IOException::class)
	fun commit(target:File){
		check(index.isNotEmpty()){"Preview contains no frames"}
		val output = checkNotNull(output)
		output.seek(8L)
		output.writeInt(index.size)
		output.fd.sync()
		output.close()
		this.output = null
		check(file.renameTo(target)){"Preview commit failed"}
		file = target
		committed = true
	}

	@Synchronized
	override fun close(){
		output?.close()
		output = null
	}

	@Synchronized
	fun frameCount():Int = index.size

	@Synchronized
	@Throws(IOException::class)
	fun readNearest(timeUs:Long):Pair<Long, ByteArray>?{
		require(timeUs >= 0L)
		if(index.isEmpty())return null
		// Example: a request for 120000 with frames at 100000 and 130000 picks 130000; on a tie
		// the earlier frame wins because the comparison is strict.
		val after = index.ceilingEntry(timeUs)?.value
		var nearest = index.floorEntry(timeUs)?.value
		if(nearest == null){
			nearest = after!!
		}else if(after != null && Math.abs(timeUs - nearest.timeUs) > Math.abs(after.timeUs - timeUs)){
			nearest = after
		}
		// While still being written, only frames close to the requested time are served
		if(!committed && Math.abs(nearest.timeUs - timeUs) > 50000L)return null
		val bytes = ByteArray(nearest.length)
		// A separate read handle lets reads keep working after commit has closed output.
		RandomAccessFile(file, "r").use{
			it.seek(nearest.offset)
			it.readFully(bytes)
		}
		return Pair(nearest.timeUs, bytes)
	}
}

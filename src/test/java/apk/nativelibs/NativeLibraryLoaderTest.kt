/*
 * Checks, under Robolectric, that NativeLibraryLoader finds a native library among the app's base
 * and split APKs, which are built as small zip files in a temp folder.
 */
package apk.nativelibs

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import messaging.Logger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLibraryLoaderTest{
	private val context = RuntimeEnvironment.getApplication()
	private val folder = Files.createTempDirectory("apks").toFile()

	/**
	 * Each entry holds one byte; returns the APK's path.
	 */
	private fun apk(name:String, vararg entries:String) = File(folder, name).also{ file ->
		ZipOutputStream(file.outputStream()).use{ zip ->
			entries.forEach{ zip.putNextEntry(ZipEntry(it)); zip.write(1); zip.closeEntry() }
		}
	}.path

	@Test
	fun findsTheLibraryInTheAppsApks(){
		// The base APK has no libfoo.so, so the search must move on to the splits.
		context.applicationInfo.sourceDir = apk("base.apk", "classes.dex", "lib/x86/libother.so")
		context.applicationInfo.splitSourceDirs = arrayOf(
			apk("split1.apk", "lib/armeabi-v7a/libfoo.so", "lib/x86_64/libfoo.so"),
			apk("split2.apk", "lib/x86_64/libfoo.so"),
		)
		val looked = ArrayList<String>()
		val logger = object:Logger{
			override fun log(format:String, vararg args:Any?){ looked += format.format(*args) }
		}
		// x86_64 is listed first, and split1 is expected even though split2 also has it.
		val found = NativeLibraryLoader.findLibraryInApk(context, arrayOf("x86_64", "armeabi-v7a"), "libfoo.so", logger)!!
		assertEquals("lib/x86_64/libfoo.so", found.entry.name)
		// ZipFile.name is the path it was opened with.
		assertEquals(context.applicationInfo.splitSourceDirs!![0], found.file.name)
		found.file.close()
		// The first log line shows the search starts at the base APK.
		assertEquals("Looking for lib/x86_64/libfoo.so in APK ${context.applicationInfo.sourceDir}...", looked[0])
		// No APK has a mips entry, so the result is null.
		assertNull(NativeLibraryLoader.findLibraryInApk(context, arrayOf("mips"), "libfoo.so", logger))
		// Sorted because order is not checked; x86_64 appears in two splits but is expected once.
		assertArrayEquals(
			arrayOf("armeabi-v7a", "x86_64"),
			NativeLibraryLoader.findLibraryNames(context, "libfoo.so").sortedArray(),
		)
	}
}

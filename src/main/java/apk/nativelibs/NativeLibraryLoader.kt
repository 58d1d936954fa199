/*
 * Registers on the "flutter/deferredcomponent" method channel and answers each call with an empty
 * success. Its companion holds static helpers of two kinds. The APK helpers take the base and
 * split APK paths from getApkPaths and search their zip entries for native libraries under
 * lib/<abi>/. The cache helpers write and validate a binary frame cache file: a 12-byte header of
 * magic, version and entry count, then entries. computeCacheKey derives a hex key from a source
 * file's identity.
 */
package apk.nativelibs

import messaging.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMethodCodec
import app.preview.FrameEntry
import app.preview.PreviewFileCache
import android.content.Context
import library.ApkLibrary
import compat.Callback
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.regex.Pattern
import java.util.zip.ZipFile

/**
 * The type value only selects a branch in onMethodCall, and both branches give the same answer.
 */
internal class NativeLibraryLoader(private val type: Int) : Callback, MethodCallHandler
{
    // Builds the channel with the standard codec and registers this instance, so calls on that
    // channel reach onMethodCall.
    constructor(messenger: BinaryMessenger) : this(9) {
        val methodChannel = MethodChannel(
            messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE
        )

        methodChannel.setMethodCallHandler(this)
    }

    // Both Callback methods are empty, so updates and changes reported through them have no effect
    // here.
    override fun onUpdate(first: Int, second: Int, third: Int, flag: Boolean) {}

    override fun onChange(first: Int, second: Int, third: Int, fourth: Int) {}

    // Every call is answered with success(null), whatever type holds.
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (type) {
            8 -> {
                result.success(null)
            }
            else -> {
                result.success(null)
            }
        }
    }

    companion object {
        /**
         * A null argument is skipped and an IOException from close is swallowed; any other
         * exception still propagates.
         */
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (_: IOException) {
                }
            }
        }

        /**
         * Truncates the file before writing, so old content is discarded. The three ints make 12
         * bytes, the minimum length readCacheFile accepts. On failure the file is closed and the
         * exception rethrown; on success the open file passes to the returned cache.
         */
        fun createEmptyCache(cacheFile: File): PreviewFileCache {
            val raf = RandomAccessFile(cacheFile, "rw")
            try {
                raf.setLength(0)
                // Header: magic number, version, entry count.
                raf.writeInt(0x4c4d5056)
                raf.writeInt(1)
                // This -1 lies outside the 1..200000 count range readCacheFile requires, so a file
                // holding only this header fails that check.
                raf.writeInt(-1)
                return PreviewFileCache(cacheFile, raf)
            } catch (exception: Exception) {
                raf.close()
                throw exception
            }
        }

        /**
         * Searches APKs in getApkPaths order, base first, and tries ABIs in the order given, so
         * earlier ABIs win. Returns null if no APK holds the library. When found, the ZipFile
         * stays open inside the returned ApkLibrary. APKs searched without a match are closed.
         */
        fun findLibraryInApk(context: Context, abis: Array<String>, library: String, logger: Logger): ApkLibrary? {
            val apkPaths = getApkPaths(context)
            for (path in apkPaths) {
                var file: ZipFile? = null
                // Opening the APK is attempted up to five times.
                for (attempt in 0..4) {
                    try {
                        file = ZipFile(File(path), ZipFile.OPEN_READ)
                        break
                    } catch (_: IOException) {
                        continue
                    }
                }
                if (file != null) {
                    for (pass in 0..4) {
                        for (abi in abis) {
                            // For example, with '/' as separator, ABI "arm64-v8a" and library
                            // "libfoo.so" give "lib/arm64-v8a/libfoo.so".
                            val entryName = "lib${File.separatorChar}$abi${File.separatorChar}$library"
                            logger.log("Looking for %s in APK %s...", entryName, path)
                            val nativeLib = file.getEntry(entryName)
                            if (nativeLib != null) {
                                return ApkLibrary(file, nativeLib)
                            }
                        }
                    }
                    try {
                        file.close()
                    } catch (_: IOException) {
                    }
                }
            }
            return null
        }

        /**
         * The base sourceDir always comes first, then the split dirs in their order. Two splits
         * give three paths. The "" fillers are all overwritten.
         */
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            return if (splitSourceDirs == null || splitSourceDirs.isEmpty()) {
                arrayOf(applicationInfo.sourceDir)
            } else {
                val apkPaths = Array(splitSourceDirs.size + 1) { "" }
                apkPaths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, apkPaths, 1, splitSourceDirs.size)
                apkPaths
            }
        }

        /**
         * The regex captures the directory between lib and the library name.
         * "lib/x86_64/libfoo.so" yields "x86_64". The set removes duplicates across APKs, so
         * result order is not defined. An APK that throws IOException is skipped.
         */
        fun findLibraryNames(context: Context, library: String): Array<String> {
            val pattern = Pattern.compile("lib${File.separatorChar}([^\\${File.separatorChar}]*)${File.separatorChar}${library}")
            val hashSet = HashSet<String>()
            for (path in getApkPaths(context)) {
                try {
                    val zipFile = ZipFile(File(path), ZipFile.OPEN_READ)
                    val entries = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val matcher = pattern.matcher(entries.nextElement().name)
                        if (matcher.matches()) {
                            hashSet.add(matcher.group(1))
                        }
                    }
                    closeQuietly(zipFile)
                } catch (_: IOException) {
                }
            }
            return hashSet.toTypedArray()
        }

        /**
         * Any change to the canonical path, length or modification time gives a different key.
         * SHA-256 yields 32 bytes, which become 64 lowercase hex characters.
         */
        fun computeCacheKey(source: File) : String {
            val format =
                "v1:640:jpeg84:" + source.canonicalPath + ":" + source.length() + ":" + source.lastModified()
            val digest = MessageDigest.getInstance("SHA-256")
            val hexChars = "0123456789abcdef"
            val bytes = digest.digest(format.toByteArray(Charsets.UTF_8))
            val chars = CharArray(bytes.size * 2)
            var index = 0
            bytes.forEach { byte ->
                chars[index++] = hexChars[byte.toInt() and 0xff ushr 4]
                chars[index++] = hexChars[byte.toInt() and 0xf]
            }
            return String(chars)
        }

        /**
         * Indexes payload offsets without reading the payloads. The file must be 12 bytes to 128
         * MiB. Each failed require throws IllegalArgumentException, and committed is set only
         * after every check passes.
         */
        fun readCacheFile(cacheFile: File): PreviewFileCache {
            val length = cacheFile.length()
            require(length in 12L..134217728L)
            val cache = PreviewFileCache(cacheFile, null)
            RandomAccessFile(cacheFile, "r").use {
                require(it.readInt() == 0x4c4d5056 && it.readInt() == 1)
                val entryCount = it.readInt()
                require(entryCount in 1..200000)
                // Each entry is an id and a payload size followed by the payload itself.
                var index = 0
                while (index < entryCount) {
                    val frameId = it.readLong()
                    val payloadSize = it.readInt()
                    require(frameId >= 0L)
                    // Duplicate frame ids reject the whole file.
                    require(!cache.index.containsKey(frameId))
                    require(payloadSize in 1..2097152)
                    // The payload must fit in the file. The first entry's header ends at offset
                    // 24, so a 100-byte payload needs length of at least 124.
                    require(it.filePointer + payloadSize <= it.length())
                    cache.index[frameId] =
                        FrameEntry(payloadSize, frameId, it.filePointer)
                    it.seek(it.filePointer + payloadSize.toLong())
                    index++
                }
                // No trailing bytes may follow the last payload.
                require(it.filePointer == it.length())
                cache.committed = true
                return cache
            }
        }
    }
}

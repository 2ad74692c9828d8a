/*
 * Stand-in for the device's memory mapping of an APK (stubs/), a shadow registered in
 * robolectric.properties. Android's own signature verifier (APK Signature Scheme v2/v3, behind
 * PackageManager.getPackageArchiveInfo with GET_SIGNING_CERTIFICATES) digests the archive through
 * MemoryMappedFileDataSource, which maps the file into native memory; the JVM under Robolectric
 * cannot build that buffer, so this shadow reads the same bytes of the same file through a
 * FileChannel and hands them to the verifier's digester unchanged.
 */
package stubs

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkFile {
    @RealObject private lateinit var real: Any

    @ForType(className = "android.util.apk.MemoryMappedFileDataSource")
    interface Fields {
        @Accessor("mFd") fun getFd(): FileDescriptor
        @Accessor("mFilePosition") fun getPosition(): Long
    }

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fields = reflector(Fields::class.java, real)
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(fields.getFd()).channel
        var position = fields.getPosition() + offset
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position)
            if (read < 0) throw IOException("APK plus court que prévu.")
            position += read
        }
        buffer.flip()
        val consume = Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
        consume.invoke(digester, buffer)
    }
}

/**
 * Robolectric's own SigningInfo shadow answers only with signatures that a test sets; this one
 * replaces it with nothing, so SigningInfo answers from the signing details that the verifier found.
 */
@Implements(SigningInfo::class)
class ShadowApkSigningInfo

/*
 * Media file helpers shared by the camera, draft, chat and received screens: temporary files,
 * image and video views, saving to the phone's gallery and a silent copy of a video.
 */
package com.melneza.velvet

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

fun tempMedia(context: Context, extension: String): File =
    File.createTempFile("velvet-", ".$extension", context.cacheDir)

internal fun Context.mediaImage(media: MediaFile) = ImageView(this).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
    contentDescription = "Photo"
    setImageBitmap(BitmapFactory.decodeFile(media.file.path))
}

internal fun FrameLayout.videoView(media: MediaFile): VideoView = VideoView(context).also {
    it.contentDescription = "Vidéo"
    it.setVideoURI(Uri.fromFile(media.file))
    place(it, MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
}

/**
 * Copies the file into the shared gallery through MediaStore.
 */
internal fun Context.saveMedia(media: MediaFile) {
    val image = media.mime.startsWith("image/")
    val collection = if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "velvet-${System.currentTimeMillis()}.${media.file.extension}")
        put(MediaStore.MediaColumns.MIME_TYPE, media.mime)
    }
    val uri = contentResolver.insert(collection, values) ?: throw IOException("Téléchargement impossible.")
    (contentResolver.openOutputStream(uri) ?: throw IOException("Téléchargement impossible.")).use { output ->
        media.file.inputStream().use { it.copyTo(output) }
    }
}

/**
 * Writes a copy of a video that keeps every track but audio.
 */
internal fun Context.withoutAudio(media: MediaFile): MediaFile {
    val output = tempMedia(this, "mp4")
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(media.file.path)
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val tracks = mutableMapOf<Int, Int>()
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) continue
            extractor.selectTrack(index)
            tracks[index] = muxer.addTrack(format)
        }
        muxer.start()
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            info.set(0, size, extractor.sampleTime, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
            extractor.advance()
        }
        muxer.stop()
        muxer.release()
        return MediaFile(output, media.mime)
    } catch (error: Exception) {
        output.delete()
        throw error
    } finally {
        extractor.release()
    }
}

/*
 * Stand-in for the device's media framework under Robolectric: MediaExtractor and MediaMuxer are
 * native on a phone, so these shadows read and write real MP4 files through mp4parser instead.
 * Registered in robolectric.properties. The extractor hands H.264 parameter sets over as csd-0 and
 * csd-1, as the platform does, and the muxer builds the avc1 sample entry back from them; samples
 * travel in the file's own (length-prefixed) form.
 */
package stubs

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox
import org.mp4parser.boxes.sampleentry.AudioSampleEntry
import org.mp4parser.boxes.sampleentry.SampleEntry
import org.mp4parser.boxes.sampleentry.VisualSampleEntry
import org.mp4parser.muxer.AbstractTrack
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Sample
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.TrackMetaData
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private val START = byteArrayOf(0, 0, 0, 1)

@Implements(MediaExtractor::class)
class ShadowMp4Extractor {
    private class Entry(val track: Int, val sample: Sample, val decodeUs: Long, val presentUs: Long, val sync: Boolean)

    private var tracks = emptyList<Track>()
    private var entries = emptyList<Entry>()
    private val selected = mutableSetOf<Int>()
    private var position = 0

    @Implementation protected fun __constructor__() {}

    @Implementation
    fun setDataSource(path: String) {
        tracks = MovieCreator.build(path).tracks
        entries = tracks.flatMapIndexed { index, track ->
            val scale = track.trackMetaData.timescale
            val offsets = track.compositionTimeEntries.orEmpty().flatMap { entry -> List(entry.count) { entry.offset.toLong() } }
            val sync = track.syncSamples?.toSet()
            var decode = 0L
            track.samples.mapIndexed { number, sample ->
                val time = decode
                decode += track.sampleDurations[number]
                Entry(index, sample, time * 1_000_000 / scale, (time + offsets.getOrElse(number) { 0L }) * 1_000_000 / scale,
                    sync == null || (number + 1).toLong() in sync)
            }
        }.sortedWith(compareBy({ it.decodeUs }, { it.track }))
    }

    @Implementation fun getTrackCount() = tracks.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat {
        val track = tracks[index]
        val format = MediaFormat()
        format.setLong(MediaFormat.KEY_DURATION, track.duration * 1_000_000 / track.trackMetaData.timescale)
        when (val entry = track.sampleEntries.first()) {
            is VisualSampleEntry -> {
                val avc = entry.getBoxes(AvcConfigurationBox::class.java).firstOrNull()
                format.setString(MediaFormat.KEY_MIME, if (avc != null) MediaFormat.MIMETYPE_VIDEO_AVC else "video/${entry.type}")
                format.setInteger(MediaFormat.KEY_WIDTH, entry.width)
                format.setInteger(MediaFormat.KEY_HEIGHT, entry.height)
                if (avc != null) {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(START + avc.sequenceParameterSets.first().bytes()))
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(START + avc.pictureParameterSets.first().bytes()))
                }
            }
            is AudioSampleEntry -> {
                format.setString(MediaFormat.KEY_MIME, if (entry.type == "mp4a") MediaFormat.MIMETYPE_AUDIO_AAC else "audio/${entry.type}")
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, entry.sampleRate.toInt())
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, entry.channelCount)
            }
            else -> format.setString(MediaFormat.KEY_MIME, "application/${entry.type}")
        }
        return format
    }

    @Implementation fun selectTrack(index: Int) { selected += index; skip() }

    private fun skip() { while (position < entries.size && entries[position].track !in selected) position++ }

    private val current get() = entries.getOrNull(position)

    // Copies the stored sample unchanged, so H.264 NAL units keep their length prefixes, whereas
    // the platform extractor hands them over with start codes.
    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current?.sample?.asByteBuffer()?.duplicate() ?: return -1
        val size = sample.remaining()
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample)
        buffer.limit(offset + size)
        buffer.position(offset)
        return size
    }

    @Implementation fun getSampleTime() = current?.presentUs ?: -1L

    @Implementation fun getSampleFlags() = if (current?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    @Implementation fun getSampleTrackIndex() = current?.track ?: -1

    @Implementation fun advance(): Boolean { if (current != null) position++; skip(); return current != null }

    @Implementation fun release() { tracks = emptyList(); entries = emptyList() }
}

@Implements(MediaMuxer::class)
class ShadowMp4Muxer {
    private class Written(val data: ByteArray, val presentUs: Long, val sync: Boolean)

    private class Output(val format: MediaFormat) {
        val samples = mutableListOf<Written>()
    }

    private var path = ""
    private val outputs = mutableListOf<Output>()
    private var started = false

    /**
     * Only MPEG-4 output is accepted, while MediaMuxer also writes other formats such as WebM and
     * 3GP.
     */
    @Implementation protected fun __constructor__(path: String, format: Int) {
        require(format == MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) { "Only MPEG-4 output is supported." }
        this.path = path
    }

    @Implementation
    fun addTrack(format: MediaFormat): Int {
        check(!started) { "Muxer already started." }
        // Only AVC video tracks are accepted, while MediaMuxer also takes audio tracks such as
        // AAC.
        require(format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_AVC) { "Unsupported format: $format" }
        outputs += Output(format)
        return outputs.size - 1
    }

    @Implementation fun start() { check(outputs.isNotEmpty()) { "No track added." }; started = true }

    @Implementation
    fun writeSampleData(trackIndex: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "Muxer not started." }
        val bytes = ByteArray(info.size) { data.get(info.offset + it) }
        outputs[trackIndex].samples += Written(bytes, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
    }

    @Implementation
    fun stop() {
        check(started) { "Muxer not started." }
        started = false
        val movie = Movie()
        outputs.forEach { movie.addTrack(VideoTrack(it)) }
        FileOutputStream(path).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
    }

    @Implementation fun release() { outputs.clear() }

    /** One H.264 track at 90 kHz: decode times are the sorted presentation times, the rest goes to ctts. */
    private class VideoTrack(private val output: Output) : AbstractTrack("video") {
        private val entry = VisualSampleEntry(VisualSampleEntry.TYPE3).apply {
            dataReferenceIndex = 1
            width = output.format.getInteger(MediaFormat.KEY_WIDTH)
            height = output.format.getInteger(MediaFormat.KEY_HEIGHT)
            horizresolution = 72.0
            vertresolution = 72.0
            frameCount = 1
            depth = 24
            val sps = output.format.getByteBuffer("csd-0")!!.bytes().drop(4).toByteArray()
            addBox(AvcConfigurationBox().apply {
                configurationVersion = 1
                avcProfileIndication = sps[1].toInt() and 0xFF
                profileCompatibility = sps[2].toInt() and 0xFF
                avcLevelIndication = sps[3].toInt() and 0xFF
                lengthSizeMinusOne = 3
                sequenceParameterSets = listOf(ByteBuffer.wrap(sps))
                pictureParameterSets = listOf(ByteBuffer.wrap(output.format.getByteBuffer("csd-1")!!.bytes().drop(4).toByteArray()))
            })
        }
        private val ticks = output.samples.map { it.presentUs * 90 / 1000 }
        private val decode = ticks.sorted()
        private val durations = LongArray(ticks.size) { i -> if (i + 1 < decode.size) decode[i + 1] - decode[i] else if (i > 0) decode[i] - decode[i - 1] else 3000 }
        private val meta = TrackMetaData().apply {
            timescale = 90_000
            width = entry.width.toDouble()
            height = entry.height.toDouble()
        }

        override fun getSampleEntries(): List<SampleEntry> = listOf(entry)
        override fun getSampleDurations() = durations
        override fun getTrackMetaData() = meta
        override fun getHandler() = "vide"
        private val sync = output.samples.indices.filter { output.samples[it].sync }.map { it + 1L }.toLongArray()
        private val offsets = if (ticks == decode) null else ticks.indices.map { CompositionTimeToSample.Entry(1, (ticks[it] - decode[it]).toInt()) }
        private val samples: List<Sample> = output.samples.map { written ->
            object : Sample {
                override fun writeTo(channel: java.nio.channels.WritableByteChannel) { channel.write(ByteBuffer.wrap(written.data)) }
                override fun getSize() = written.data.size.toLong()
                override fun asByteBuffer(): ByteBuffer = ByteBuffer.wrap(written.data)
                override fun getSampleEntry(): SampleEntry = entry
            }
        }

        override fun getSyncSamples() = sync
        override fun getCompositionTimeEntries() = offsets
        override fun getSamples() = samples
        override fun close() {}
    }
}

private fun ByteBuffer.bytes() = duplicate().let { copy -> copy.rewind(); ByteArray(copy.remaining()).also { copy.get(it) } }

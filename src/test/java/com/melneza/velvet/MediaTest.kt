package com.melneza.velvet

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.Gallery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Camera, gallery, drafts, received snaps and voice notes, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Declared before peer because peer's constructor signs in against server.origin at once.
     */
    private val server = Host.serve()

    /**
     * Signs in as noah during construction, so every test starts with the other user already
     * logged in.
     */
    private val peer = Peer(server.origin, "noah", "velours-noah")
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * MediaStore URIs use the "media" authority, so this routes every resolver call in these tests
     * to the stub Gallery provider.
     */
    init { Robolectric.setupContentProvider(Gallery::class.java, "media") }

    @After fun stop() = server.stop()

    /**
     * Reads a test resource from /media on the classpath; it fails at once if the file is missing.
     */
    private fun bytes(name: String) = javaClass.getResourceAsStream("/media/$name")!!.readBytes()

    /** Puts a file in the phone's gallery, as another app would. */
    private fun inGallery(collection: Uri, name: String, mime: String, data: ByteArray): Uri {
        // The insert carries only a name and MIME type; the file's bytes are written into the new
        // row just after.
        val uri = resolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        })!!
        resolver.openOutputStream(uri)!!.use { it.write(data) }
        return uri
    }

    /**
     * Builds one URI per row by appending column 0's value to the collection URI, and returns them
     * in query order.
     */
    private fun saved(collection: Uri): List<Uri> = resolver.query(collection, null, null, null, null)!!.use { rows ->
        generateSequence { if (rows.moveToNext()) Uri.withAppendedPath(collection, rows.getLong(0).toString()) else null }.toList()
    }

    /** Taps the gallery icon and picks uri in the system's photo picker. */
    private fun pick(activity: MainActivity, uri: Uri) {
        Host.tap(activity, "Galerie")
        // Takes the intent the tap started for a result and answers it with RESULT_OK and the
        // chosen URI, standing in for the picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) {
        // The event's down time and event time are both the current uptime, and its meta state is
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun openChat(): MainActivity {
        // Shortens the chat poll to 200 ms so that messages the peer posts show up within the
        // waits below.
        MainActivity.CHAT_POLL_MS = 200
        return Host.signIn().also { Host.tap(it, "Messagerie") }
    }

    @Test
    fun cameraAsksForPermissionThenReportsNoDeviceAndKeepsItsTimer() {
        val activity = Host.signIn()
        Host.tap(activity, "Autoriser la caméra")
        Host.allow(activity, Manifest.permission.CAMERA)
        assertTrue(Host.texts(activity).toString(), Host.shows(activity, "Caméra indisponible. Utilise la galerie."))
        Host.tap(activity, "Minuteur désactivé")
        assertTrue(Host.shows(activity, "Minuteur 3 secondes"))
        val again = Host.start().get()
        assertTrue(Host.until { again.screen == Screen.CAMERA })
        assertTrue(Host.shows(again, "Minuteur 3 secondes"))
    }

    @Test
    fun galleryPhotoBecomesADraftThatSavesAndSendsAndOtherFilesAreRefused() {
        val activity = Host.signIn()
        // A text file is picked first, and the app must refuse it with a toast before the photo is
        // tried.
        pick(activity, inGallery(MediaStore.Files.getContentUri("external"), "notes.txt", "text/plain", "texte".toByteArray()))
        assertTrue(Host.toasted("Choisis une photo ou une vidéo."))
        pick(activity, inGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", "image/jpeg", bytes("photo.jpg")))
        assertTrue(Host.until { activity.screen == Screen.DRAFT })
        assertTrue(Host.shows(activity, "Photo"))
        Host.tap(activity, "Télécharger")
        assertTrue(Host.toasted("Enregistré sur le téléphone."))
        val copies = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Two rows: the photo that inGallery inserted and the copy the draft saved, so last() is
        // the copy and must match byte for byte.
        assertEquals(2, copies.size)
        assertTrue(bytes("photo.jpg").contentEquals(resolver.openInputStream(copies.last())!!.readBytes()))
        Host.tap(activity, "Envoyer")
        assertTrue(Host.until { activity.screen == Screen.CHAT })
        assertTrue(Host.shows(activity, "Snap envoyé"))
        // The peer's view of the chat confirms that the server stored the sent item as a photo.
        assertTrue(peer.call("GET", "/chat").contains("\"kind\":\"photo\""))
    }

    @Test
    fun mutedVideoSavesACopyWithoutItsAudioTrackAndRetakeGoesBackToTheCamera() {
        val activity = Host.signIn()
        pick(activity, inGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", bytes("clip.mp4")))
        assertTrue(Host.shows(activity, "Vidéo"))
        Host.tap(activity, "Couper le son de la vidéo")
        assertTrue(Host.shows(activity, "Activer le son de la vidéo"))
        Host.tap(activity, "Télécharger")
        assertTrue(Host.toasted("Enregistré sur le téléphone."))
        val copy = File.createTempFile("copy", ".mp4")
        copy.writeBytes(resolver.openInputStream(saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).last())!!.readBytes())
        // MovieCreator parses both MP4 files; a track's handler is "vide" for video and "soun" for
        // sound.
        val original = MovieCreator.build(File.createTempFile("clip", ".mp4").apply { writeBytes(bytes("clip.mp4")) }.path).tracks
        val silent = MovieCreator.build(copy.path).tracks
        assertEquals(listOf("vide", "soun"), original.map { it.handler })
        assertEquals(listOf("vide"), silent.map { it.handler })
        // The same sample count and equal sample bytes show that the muted copy keeps the video
        // track unchanged and drops only the sound.
        assertEquals(original[0].samples.size, silent[0].samples.size)
        assertTrue(original[0].samples.zip(silent[0].samples).all { (a, b) -> a.asByteBuffer() == b.asByteBuffer() })
        Host.tap(activity, "Reprendre")
        assertTrue(Host.until { activity.screen == Screen.CAMERA })
    }

    @Test
    fun receivedSnapOpensOnceInASecureViewer() {
        // The peer uploads a JPEG as the "media" form part, so lea has a snap waiting when the
        // chat opens.
        peer.call("POST", "/snaps", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("media", "photo.jpg", bytes("photo.jpg").toRequestBody("image/jpeg".toMediaType())).build())
        val activity = openChat()
        assertTrue(Host.shows(activity, "À ouvrir"))
        // The clickable bubble sits three parents above its "Snap reçu" label, so this depends on
        // that nesting.
        val bubble = Host.find(activity, "Snap reçu")!!.parent.parent.parent as View
        bubble.performClick()
        assertTrue(Host.until { activity.screen == Screen.VIEWER })
        // FLAG_SECURE must be set while the viewer is open and cleared again once the chat is
        // back.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(Host.shows(activity, "Photo"))
        Host.tap(activity, "Enregistrer sur le téléphone")
        assertTrue(Host.toasted("Enregistré sur le téléphone."))
        assertEquals(1, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size)
        Host.tap(activity, "Répondre")
        assertTrue(Host.until { activity.screen == Screen.CHAT })
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(Host.shows(activity, "Ouvert"))
        assertTrue(Host.texts(activity).any { it.startsWith("Répondre à") })
        // Lets 3 seconds pass with a condition that never holds, so the second tap comes after
        // that delay.
        Host.until(3_000) { false }
        bubble.performClick()
        // The snap has already been opened, so a second tap is refused with a toast and the screen
        // stays on chat.
        assertTrue(Host.toasted("Ce snap n’est plus disponible."))
        assertEquals(Screen.CHAT, activity.screen)
    }

    @Test
    fun voiceNoteAsksForTheMicrophoneRecordsSendsDiscardsAndPlays() {
        val activity = openChat()
        val mic = Host.find(activity, "Maintenir pour enregistrer un vocal")!!
        // The first press triggers the microphone permission request; this press and its release
        // send nothing, which is why only one audio item is counted at the end.
        touch(mic, MotionEvent.ACTION_DOWN)
        Host.allow(activity, Manifest.permission.RECORD_AUDIO)
        touch(mic, MotionEvent.ACTION_UP)
        touch(mic, MotionEvent.ACTION_DOWN)
        assertTrue(Host.shows(activity, "Annuler le vocal"))
        // Keeps the button held for 400 ms of waiting before release, so the second press records
        // and sends one note.
        Host.until(400) { false }
        touch(mic, MotionEvent.ACTION_UP)
        assertTrue(Host.shows(activity, "Lire le message vocal"))
        touch(mic, MotionEvent.ACTION_DOWN)
        assertTrue(Host.shows(activity, "Annuler le vocal"))
        // Takes the trash button's on-screen rectangle so that the third release lands on its
        // centre and discards that recording.
        val trash = android.graphics.Rect().also { Host.find(activity, "Annuler le vocal")!!.getGlobalVisibleRect(it) }
        touch(mic, MotionEvent.ACTION_UP, trash.exactCenterX(), trash.exactCenterY())
        Host.until(500) { false }
        // Of the two presses that recorded, only the one released normally reaches the server.
        assertEquals(1, Regex("\"kind\":\"audio\"").findAll(peer.call("GET", "/chat")).count())

        // Every media file reports a 4000 ms duration with no preparation delay, so a seek to 3000
        // ms is within range.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        peer.call("POST", "/chat", bytes("note.m4a").toRequestBody("audio/mp4".toMediaType()))
        // Waits for two play markers: lea's own sent note and the note the peer has just posted.
        assertTrue(Host.until { Host.find(activity, "Lire le message vocal") != null && Host.texts(activity).count { it == "▶" } == 2 })
        Host.tap(activity, "Lire le message vocal")
        assertTrue(Host.shows(activity, "Mettre le vocal en pause"))
        Host.tap(activity, "Mettre le vocal en pause")
        assertTrue(Host.shows(activity, "Lire le message vocal"))
        // The seek bar is the second child of the play button's parent.
        val slider = (Host.find(activity, "Lire le message vocal")!!.parent as ViewGroup).getChildAt(1) as SeekBar
        slider.progress = 3_000
        // Setting progress in code does not fire onStopTrackingTouch, so the listener is called
        // directly to commit the seek.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        Host.tap(activity, "Lire le message vocal")
        // Playback resumes from the sought position, so progress stays at 3000 or more.
        assertTrue(Host.until { slider.progress >= 3_000 })
    }
}

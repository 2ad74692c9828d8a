/*
 * The app's single activity: asks the server for the session, then shows the login, camera, chat,
 * draft, viewer or account screen in one content frame above a bottom bar. It runs the screens'
 * suspend work off the main thread (operation, io), owns the permission and gallery launchers,
 * and forwards the lifecycle to the screens and to Updates.
 */
package com.melneza.velvet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var api: VelvetApi
    lateinit var settings: SharedPreferences
    var session: Session? = null
    var permissionsAsked = false
    var screen = Screen.LOGIN
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var updates: Updates
    private lateinit var content: FrameLayout
    private lateinit var bottom: LinearLayout
    private var camera: CameraScreen? = null
    private var chat: ChatScreen? = null
    private var draft: DraftScreen? = null
    private var viewer: ReceivedScreen? = null
    private var resumed = false

    /** Reloads the chat every few seconds while it is on screen. */
    private val chatPoll = object : Runnable {
        override fun run() {
            if (screen == Screen.CHAT && resumed) refreshChat()
            content.removeCallbacks(this)
            if (screen == Screen.CHAT && resumed) content.postDelayed(this, CHAT_POLL_MS)
        }
    }

    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { camera?.connect() }
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val gallery = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@registerForActivityResult
        val mime = contentResolver.getType(uri).orEmpty()
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) {
            notify("Choisis une photo ou une vidéo.")
            return@registerForActivityResult
        }
        val file = tempMedia(this, if (mime.startsWith("image/")) "jpg" else "mp4")
        io({ contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } }) {
            showDraft(MediaFile(file, mime))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = getSharedPreferences("velvet_preferences", Context.MODE_PRIVATE)
        api = VelvetApi(this)
        updates = Updates(this)
        content = FrameLayout(this)
        bottom = row()
        setContentView(column().apply {
            setBackgroundColor(VelvetColor.background)
            addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(this@MainActivity.bottom, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        content.addView(display("Velvet.", 40f).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        operation({ api.session() }, { failure ->
            showLogin()
            notify(failure.message())
        }) { current -> if (current != null) signedIn(current) else showLogin() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        camera?.connect()
        draft?.resume()
        updates.resumed()
        chatPoll.run()
    }

    override fun onPause() {
        resumed = false
        camera?.suspendCapture()
        draft?.pause()
        chat?.stopMedia()
        super.onPause()
    }

    override fun onStop() {
        updates.stopped()
        super.onStop()
    }

    override fun onDestroy() {
        leave()
        chat?.close()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Runs work off the main thread and hands its result to done on it. The default failure shows
     * the message; an expired session (401) is cleared and leads back to the login screen.
     */
    fun <T> operation(work: suspend () -> T, failed: (Throwable) -> Unit = ::failure, done: (T) -> Unit) {
        scope.launch {
            val result = try {
                withContext(Dispatchers.IO) { work() }
            } catch (error: Exception) {
                if (error is ApiFailure && error.status == 401) failure(error) else failed(error)
                return@launch
            }
            done(result)
        }
    }

    /** Local work off the main thread; a failure is dropped. */
    fun <T> io(work: suspend () -> T, done: (T) -> Unit) = operation(work, {}, done)

    private fun failure(error: Throwable) {
        if (error is ApiFailure && error.status == 401) {
            api.clearSession()
            signedOut()
        }
        notify(error.message())
    }

    private fun Throwable.message() = if (this is ApiFailure) message.orEmpty() else "Impossible de joindre Velvet."

    fun notify(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    fun hideKeyboard() {
        val focused = currentFocus ?: return
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(focused.windowToken, 0)
    }

    private fun signedIn(current: Session) {
        session = current
        chat?.close()
        chat = ChatScreen(this)
        refreshChat()
        showCamera()
    }

    private fun signedOut() {
        session = null
        chat?.close()
        chat = null
        showLogin()
    }

    fun signOut() = operation({ api.logout() }, { signedOut() }) { signedOut() }

    /** Closes the screen being left and puts the next one in the content frame. */
    private fun show(next: Screen, view: View) {
        leave()
        screen = next
        content.removeAllViews()
        content.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        bottom.removeAllViews()
        bottom.setPadding(0, 0, 0, 0)
    }

    private fun leave() {
        camera?.close()
        camera = null
        draft?.close()
        draft = null
        if (viewer != null) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        viewer?.close()
        viewer = null
        chat?.stopMedia()
    }

    private fun showLogin() {
        val username = input("Identifiant")
        val password = input("Mot de passe", password = true)
        val form = column().apply {
            pad(25, 40)
            gravity = Gravity.CENTER_VERTICAL
            addView(display("Velvet.", 44f))
            spacer(20)
            addView(username, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            spacer(10)
            addView(password, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            spacer(16)
            addView(button("Se connecter", true) {
                val name = username.text.toString().trim()
                val secret = password.text.toString()
                if (name.isEmpty() || secret.isEmpty()) notify("Saisis ton identifiant et ton mot de passe.")
                else operation({ api.login(name, secret) }) { hideKeyboard(); signedIn(it) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            if (Passkeys.available) {
                spacer(10)
                addView(button("Se connecter avec une passkey") {
                    operation({ Passkeys(this@MainActivity).login() }, { notify(it.message ?: "Connexion impossible.") }) { signedIn(it) }
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }
        show(Screen.LOGIN, form)
    }

    fun showCamera() {
        val next = CameraScreen(this)
        show(Screen.CAMERA, next.view)
        camera = next
        bottom.pad(11, 5)
        bottom.addView(button("Messagerie") { showChat() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    fun showChat(reply: ChatRef? = null) {
        val thread = chat ?: ChatScreen(this).also { chat = it }
        show(Screen.CHAT, thread.view)
        bottom.pad(11, 5)
        bottom.addView(button("Caméra") { showCamera() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (reply != null) thread.replyTo(reply)
        refreshChat()
        chatPoll.run()
    }

    fun showDraft(media: MediaFile) {
        val next = DraftScreen(this, media)
        show(Screen.DRAFT, next.view)
        draft = next
        next.actions(bottom)
    }

    fun showAccount() = show(Screen.ACCOUNT, AccountScreen(this).view)

    fun openSnap(item: JSONObject) {
        val target = ChatRef(item.optString("type"), item.optString("id"))
        operation({ api.receive("/snaps/${target.id}", tempMedia(this, "media"), true) }) { media ->
            val next = ReceivedScreen(this, media, target)
            show(Screen.VIEWER, next.view)
            viewer = next
            next.actions(bottom)
        }
    }

    fun refreshChat() {
        if (session == null) return
        operation({ api.chat() }) { snapshot -> if (snapshot != null) chat?.render(snapshot) }
    }

    fun pickMedia() = gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))

    fun requestCamera() = cameraPermission.launch(Manifest.permission.CAMERA)

    fun requestMicrophone() = microphonePermission.launch(Manifest.permission.RECORD_AUDIO)

    /** Stores the alerts switch and starts or stops the service that posts them. */
    fun notifications(enabled: Boolean, done: () -> Unit) {
        settings.edit().putBoolean("nativeAlerts", enabled).apply()
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            NotificationService.start(this)
        } else stopService(Intent(this, NotificationService::class.java))
        done()
    }

    fun checkUpdate(manual: Boolean) = updates.check(manual)

    /** An update prompt waits while a capture, a draft or a snap is on screen. */
    fun canPresentUpdate() = resumed && screen != Screen.DRAFT && screen != Screen.VIEWER && camera?.idle() != false

    companion object {
        var CHAT_POLL_MS = 5_000L
    }
}

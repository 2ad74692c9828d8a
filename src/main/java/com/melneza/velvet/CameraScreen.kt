/*
 * Runs a CameraX viewfinder panel that binds preview and video use cases, plus still capture when
 * the device allows it, and turns shutter gestures into photos or videos. A tap takes a photo,
 * optionally after a 3 s or 10 s countdown, and a press held past 350 ms records video. The touch
 * handlers in init set shared flags (hold, finalizing, recording, countdown) that block flipping,
 * rebinding zoom switches and timer changes while a capture is under way. zoomRatio follows the
 * bound camera's observed zoom state, and the 0.5× option may rebind onto a separate wider back
 * camera. connect only shows the grant button until camera permission exists, and close turns
 * later callbacks into no-ops.
 */
package com.melneza.velvet

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.hardware.camera2.CameraCharacteristics
import android.os.CountDownTimer
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Camera-provider, recording and photo callbacks are delivered on the main executor, so they share
 * the mutable fields below with the touch handlers without locking.
 */
class CameraScreen(private val activity: MainActivity) {
    private val main: Executor = ContextCompat.getMainExecutor(activity)
    /**
     * FILL_CENTER crops the preview to fill the frame, and bindGroup passes this view's viewPort
     * so captured output uses the same crop.
     */
    private val preview = PreviewView(activity).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
        contentDescription = "Viseur caméra"
    }
    private val status = activity.label("", 13f).apply {
        background = activity.shape(0xE0160E13.toInt(), 16)
        pad(12, 7)
        visibility = View.GONE
    }
    private val counter = activity.label("", 54f, bold = true).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    private val shutter = Shutter(activity)
    private val grant = activity.button("Autoriser la caméra", true) { activity.requestCamera() }
    private val front = activity.icon("flip", "Changer de caméra", 0xC0160E13.toInt()) { flip() }
    private val timer = activity.icon("timer", "Minuteur", 0xC0160E13.toInt()) { cycleTimer() }
    private val timerBadge = activity.label("", 9f, VelvetColor.deep, true).apply {
        gravity = Gravity.CENTER
        background = activity.shape(VelvetColor.pink, 8)
        visibility = View.GONE
    }
    /**
     * linkedMapOf keeps the order 0.5, 1, 2, so zoomRow lays the labels out in that order and
     * renderZoom visits them the same way; each label's text colour is muted when disabled, pink
     * when selected, plain text otherwise, with the first matching state winning.
     */
    private val zoomOptions = linkedMapOf(
        0.5f to "0,5×",
        1f to "1×",
        2f to "2×",
    ).mapValues { (value, text) ->
        activity.label(text, 13f, bold = true).apply {
            gravity = Gravity.CENTER
            contentDescription = "Zoom $text"
            isFocusable = true
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(),
                    ),
                    intArrayOf(VelvetColor.muted, VelvetColor.pink, VelvetColor.text),
                ),
            )
            // Only the selected state gets a tinted ripple; every other state falls through to the
            // transparent ripple.
            background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_selected),
                    activity.ripple(0xD04B2939.toInt(), 20),
                )
                addState(intArrayOf(), activity.ripple(Color.TRANSPARENT, 20))
            }
            setOnClickListener { selectZoom(value) }
        }
    }
    private val zoomRow = activity.row().apply {
        pad(3, 3)
        background = activity.shape(0xCD160E13.toInt(), 24)
        zoomOptions.values.forEach { addView(it, LinearLayout.LayoutParams(activity.dp(48), MATCH_PARENT)) }
    }

    /**
     * Children stack in insertion order, so the preview is drawn first and every control, the
     * status pill and the grant button sit above it.
     */
    val view = FrameLayout(activity).apply {
        background = activity.shape(VelvetColor.deep, 22)
        clipToOutline = true
        place(preview, MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)
        place(counter, MATCH_PARENT, 80, Gravity.CENTER)
        val controls = activity.row()
        controls.addView(
            FrameLayout(activity).apply {
                place(timer, 44, 44, Gravity.CENTER)
                place(timerBadge, 23, 16, Gravity.BOTTOM or Gravity.RIGHT)
            },
            LinearLayout.LayoutParams(activity.dp(49), activity.dp(48)),
        )
        controls.addView(front, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        place(controls, WRAP_CONTENT, 48, Gravity.TOP or Gravity.RIGHT, 15, 13)
        place(
            activity.icon("gallery", "Galerie", 0xC0160E13.toInt()) { activity.pickMedia() },
            46, 46, Gravity.BOTTOM or Gravity.LEFT, 21, 28,
        )
        place(shutter, 78, 78, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 12)
        place(zoomRow, WRAP_CONTENT, 48, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 100)
        place(status, WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 156)
        place(grant, WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
    }
    /**
     * Set once connect's future resolves; bind returns early while it is null.
     */
    private var provider: ProcessCameraProvider? = null
    /**
     * Null while unbound or after a failed bind, which turns shutter presses, takePhoto and zoom
     * calls into no-ops.
     */
    private var camera: Camera? = null
    /**
     * Null when ImageCapture could not be bound beside preview and video; snapPhoto then encodes
     * preview.bitmap instead.
     */
    private var still: ImageCapture? = null
    private var video: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var lens = CameraSelector.LENS_FACING_BACK
    /**
     * Set by close and never cleared; connect, bind's observer, showStatus and the capture
     * callbacks check it.
     */
    private var closed = false
    /**
     * Set when a recording is stopped by a cancelled gesture or suspendCapture, so the Finalize
     * handler deletes the clip without a message; reset at each record start.
     */
    private var discard = false
    /**
     * True from snapPhoto until the photo is saved or fails, and from stopVideo until Finalize; it
     * blocks new captures, flips and rebinding zoom switches.
     */
    private var finalizing = false
    private var hold = false
    private var heldY = 0f
    /**
     * Updated only while the primary camera is bound, so the 2× option keeps reflecting the
     * primary camera even while the wide one is active.
     */
    private var primaryZoomMax = 1f
    /**
     * Found in bind when the back camera cannot zoom below 1×; physicalWideUnavailable is set
     * after binding to it failed, which stops further searches.
     */
    private var physicalWide: CameraInfo? = null
    private var physicalWideUnavailable = false
    private var usingPhysicalWide = false
    /**
     * Zoom at shutter press, the base the recording drag multiplies.
     */
    private var startZoom = 1f
    private var pinchZoom = 1f
    private var zoomRatio = 1f
    /**
     * Persisted under cameraTimer; cycleTimer moves it through 0, 3 and 10.
     */
    private var timerSeconds = activity.settings.getInt("cameraTimer", 0)
    private var countdown: CountDownTimer? = null
    /**
     * Posted 350 ms after the shutter goes down; it checks hold and closed again when it runs.
     */
    private val startVideo = Runnable { if (hold && !closed) record() }

    init {
        renderTimer()
        renderZoom()
        // Each pinch starts from the current zoomRatio and multiplies in every scale factor, so
        // spreading by 1.5 then 1.2 from 1× requests 1.8×, clamped by setZoom.
        val pinch = ScaleGestureDetector(
            activity,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                    pinchZoom = zoomRatio
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    pinchZoom *= detector.scaleFactor
                    setZoom(pinchZoom)
                    return true
                }
            },
        )
        val gestures = GestureDetector(
            activity,
            object : GestureDetector.SimpleOnGestureListener() {
                // Claiming ACTION_DOWN keeps the detector fed with the rest of the gesture so it
                // can recognise the double tap that flips cameras.
                override fun onDown(event: MotionEvent): Boolean = true
                override fun onDoubleTap(event: MotionEvent): Boolean { flip(); return true }
            },
        )
        preview.setOnTouchListener { _, event ->
            pinch.onTouchEvent(event)
            // Taps are only fed to the gesture detector when no pinch is running, so two-finger
            // zooms are never read as double taps.
            if (!pinch.isInProgress) gestures.onTouchEvent(event)
            true
        }
        shutter.setOnClickListener { takePhoto() }
        // This listener consumes every event, so the click listener above only fires through
        // performClick in the release branch or through accessibility actions.
        shutter.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press during a countdown only cancels it; wasHolding stays false, so its
                    // release takes no photo.
                    if (cancelTimer()) return@setOnTouchListener true
                    if (camera == null || finalizing) return@setOnTouchListener true
                    hold = true
                    heldY = event.rawY
                    startZoom = zoomRatio
                    // A long press starts video recording instead of taking a photo.
                    shutter.postDelayed(startVideo, 350)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // While recording, dragging up or down zooms by up to 5× in either direction.
                    if (recording != null) {
                        // Drag is measured against 43% of the view height, at least 160 dp; for a
                        // 1000 px view, dragging up 215 px gives 0.5 and requests startZoom ×
                        // 5^0.5 ≈ 2.24×, and drags past ±430 px stop at 5× or 1/5×.
                        val distance = (heldY - event.rawY) / (view.height.coerceAtLeast(activity.dp(160)) * .43f)
                        setZoom(startZoom * 5f.pow(distance.coerceIn(-1f, 1f)))
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Releasing before 350 ms removes the pending video start, so a short press
                    // becomes a photo; a cancel stops any recording as discarded and takes no
                    // photo.
                    shutter.removeCallbacks(startVideo)
                    val wasHolding = hold
                    hold = false
                    if (recording != null) stopVideo(event.actionMasked == MotionEvent.ACTION_CANCEL)
                    else if (wasHolding && !finalizing && event.actionMasked == MotionEvent.ACTION_UP) shutter.performClick()
                    true
                }
                else -> true
            }
        }
        // Deferred until the preview view is attached.
        preview.post { connect() }
    }

    /**
     * Can be called again once permission is granted: it hides the grant button and resolves the
     * process camera provider asynchronously, binding on the main executor.
     */
    fun connect() {
        if (closed) return
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        grant.visibility = if (granted) View.GONE else View.VISIBLE
        if (!granted) return
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            // The panel may have been closed while the provider future was pending.
            if (closed) return@addListener
            try {
                provider = future.get()
                bind()
            } catch (_: Exception) {
                showStatus("Caméra indisponible. Utilise la galerie.")
            }
        }, main)
    }

    /**
     * Rebuilds all use cases for the current lens, restricted to physicalWide when
     * usingPhysicalWide is set; initialZoom is applied once the new camera is bound, as selectZoom
     * does when it switches cameras.
     */
    private fun bind(initialZoom: Float = 1f) {
        val source = provider ?: return
        // Detaches the old camera's zoom observer so its updates stop reaching zoomRatio.
        camera?.cameraInfo?.zoomState?.removeObservers(activity)
        val previewCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
        val stillCase = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        // Prefers HD and falls back to SD when HD is unsupported.
        val quality = QualitySelector.fromOrderedList(listOf(Quality.HD, Quality.SD))
        val recorder = Recorder.Builder().setQualitySelector(quality).setTargetVideoEncodingBitRate(2_000_000).build()
        val videoCase = VideoCapture.Builder(recorder).setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY).build()
        val selector = CameraSelector.Builder().requireLensFacing(lens).apply {
            if (usingPhysicalWide) {
                addCameraFilter { infos -> infos.filter { it == physicalWide } }
            }
        }.build()
        // Clearing camera first means a bind that throws leaves every camera-dependent control
        // inert.
        source.unbindAll()
        camera = null
        try {
            // Binding all three use cases is tried first; IllegalArgumentException means that
            // combination is unsupported, so the still case is dropped.
            try {
                camera = source.bindToLifecycle(activity, selector, bindGroup(previewCase, videoCase, stillCase, true))
                still = stillCase
            } catch (_: IllegalArgumentException) {
                // The device cannot combine all three use cases; photos then come from the preview bitmap.
                source.unbindAll()
                camera = source.bindToLifecycle(activity, selector, bindGroup(previewCase, videoCase, stillCase, false))
                still = null
            }
            video = videoCase
            val bound = camera ?: return
            zoomRatio = 1f
            // The search only runs on the primary back camera when its minimum zoom is at least
            // 1×, or when the zoom state is not yet published and defaults to 1×; otherwise
            // physicalWide keeps its earlier value.
            if (lens == CameraSelector.LENS_FACING_BACK && !usingPhysicalWide && !physicalWideUnavailable) {
                val state = bound.cameraInfo.zoomState.value
                if ((state?.minZoomRatio ?: 1f) >= 1f) physicalWide = findWiderCamera(source, bound.cameraInfo)
            }
            bound.cameraInfo.zoomState.observe(activity) { state ->
                if (closed || camera !== bound) return@observe
                zoomRatio = state.zoomRatio
                if (!usingPhysicalWide) primaryZoomMax = state.maxZoomRatio
                renderZoom()
            }
            // A switch to 2× from the wide camera rebinds with initialZoom 2; selecting 1× needs
            // no call because bind resets zoomRatio to 1.
            if (initialZoom != 1f) setZoom(initialZoom)
            showStatus("")
            // The microphone is requested at most once per activity, after the first successful
            // bind that finds it missing.
            if (!activity.permissionsAsked && ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.RECORD_AUDIO,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity.permissionsAsked = true
                activity.requestMicrophone()
            }
        } catch (_: Exception) {
            // When binding the wide camera fails, it is forgotten and marked unavailable, and bind
            // retries with the primary camera.
            if (usingPhysicalWide) {
                usingPhysicalWide = false
                physicalWide = null
                physicalWideUnavailable = true
                bind()
            } else {
                renderZoom()
                showStatus("Caméra indisponible. Utilise la galerie.")
            }
        }
    }

    private fun bindGroup(
        previewCase: Preview,
        videoCase: VideoCapture<Recorder>,
        stillCase: ImageCapture,
        withStill: Boolean,
    ): UseCaseGroup = UseCaseGroup.Builder().apply {
        // When the preview has a viewPort, all use cases share its crop.
        preview.viewPort?.let(::setViewPort)
        addUseCase(previewCase)
        addUseCase(videoCase)
        if (withStill) addUseCase(stillCase)
    }.build()

    // Sensor width over the shortest focal length; larger values mean a wider field of view.
    private fun physicalRatio(info: CameraInfo): Float {
        val camera2 = Camera2CameraInfo.from(info)
        val size = camera2.getCameraCharacteristic(
            CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE,
        ) ?: return 0f
        val focal = camera2.getCameraCharacteristic(
            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
        )?.minOrNull() ?: return 0f
        // A 6.4 mm wide sensor with a 4 mm shortest focal length gives 1.6; missing
        // characteristics give 0f, which findWiderCamera treats as unknown.
        return size.width / focal
    }

    /**
     * Returns the other back camera with the largest ratio, counting only ratios above 1.17 × the
     * current one: at 1.6 the bar is 1.872, so 2.4 qualifies and 1.8 does not; null when the
     * current ratio is unknown.
     */
    private fun findWiderCamera(source: ProcessCameraProvider, current: CameraInfo): CameraInfo? {
        val currentRatio = physicalRatio(current)
        if (currentRatio <= 0f) return null
        return source.availableCameraInfos
            .filter {
                it.lensFacing == CameraSelector.LENS_FACING_BACK && it != current
            }
            .map { it to physicalRatio(it) }
            .filter { (_, ratio) -> ratio > currentRatio * 1.17f }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * 0.5× is offered only on the back lens, when the logical camera can zoom below 1× or a wider
     * camera was found.
     */
    private fun hasWideZoom(range: ZoomState): Boolean {
        return lens == CameraSelector.LENS_FACING_BACK && (
            range.minZoomRatio < 1f || physicalWide != null
            )
    }

    private fun selectZoom(value: Float) {
        val range = camera?.cameraInfo?.zoomState?.value ?: return
        if (value == 0.5f && !hasWideZoom(range)) return
        // With a primary minimum of 0.6, choosing 0.5 keeps the primary camera and setZoom clamps
        // to 0.6; with a minimum of 1, choosing 0.5 rebinds to physicalWide at 1×; choosing 1× or
        // 2× from physicalWide rebinds the primary camera.
        val wantsWide = value == 0.5f && (usingPhysicalWide || range.minZoomRatio >= 1f)
        val targetZoom = if (wantsWide) 1f else value
        when {
            wantsWide == usingPhysicalWide -> setZoom(targetZoom)
            // A camera switch during a press, recording or pending capture is refused rather than
            // deferred.
            hold || recording != null || finalizing -> Unit
            else -> {
                usingPhysicalWide = wantsWide
                bind(targetZoom)
            }
        }
    }

    private fun renderZoom() {
        val range = camera?.cameraInfo?.zoomState?.value
        zoomOptions.forEach { (value, view) ->
            val enabled = range != null && when (value) {
                0.5f -> hasWideZoom(range)
                2f -> primaryZoomMax >= 2f
                else -> true
            }
            // On physicalWide only the 0.5 label can be selected, and it is matched against 1×; on
            // the primary camera 0.5 is matched against max(0.5, minimum), so with a 0.6 minimum
            // it lights at 0.6, within a 0.025 tolerance.
            val selectable = value == 0.5f || !usingPhysicalWide
            val selectedValue = when {
                usingPhysicalWide -> 1f
                value == 0.5f -> max(value, range?.minZoomRatio ?: 1f)
                else -> value
            }
            view.isEnabled = enabled
            view.isSelected = enabled && selectable && abs(zoomRatio - selectedValue) < .025f
        }
    }

    private fun setZoom(value: Float) {
        val cam = camera ?: return
        val range = cam.cameraInfo.zoomState.value ?: return
        // Requests are clamped to the camera's range and capped at 5×: 8 on a camera reaching 10×
        // becomes 5, and 0.3 with a 0.6 minimum becomes 0.6.
        cam.cameraControl.setZoomRatio(value.coerceIn(range.minZoomRatio, min(5f, range.maxZoomRatio)))
    }

    private fun flip() {
        // Flipping is refused during a press, recording or pending capture.
        if (recording != null || finalizing || hold) return
        val next = if (lens == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT
        else CameraSelector.LENS_FACING_BACK
        // The lens changes only if the provider reports a camera facing that way; physicalWide is
        // kept, and hasWideZoom ignores it while the front lens is used.
        if (provider?.hasCamera(CameraSelector.Builder().requireLensFacing(next).build()) == true) {
            lens = next
            usingPhysicalWide = false
            bind()
        }
    }

    private fun cycleTimer() {
        if (recording != null || countdown != null) return
        // Any stored value other than 0 or 3 resets to 0.
        timerSeconds = when (timerSeconds) {
            0 -> 3
            3 -> 10
            else -> 0
        }
        activity.settings.edit().putInt("cameraTimer", timerSeconds).apply()
        renderTimer()
    }

    private fun renderTimer() {
        timer.contentDescription = if (timerSeconds == 0) "Minuteur désactivé"
        else "Minuteur $timerSeconds secondes"
        timerBadge.text = "${timerSeconds}s"
        timerBadge.visibility = if (timerSeconds > 0) View.VISIBLE else View.GONE
    }

    /**
     * Returns whether a countdown was running, which lets the shutter's press handler consume the
     * press.
     */
    private fun cancelTimer(): Boolean {
        val active = countdown ?: return false
        active.cancel()
        countdown = null
        counter.visibility = View.GONE
        return true
    }

    private fun takePhoto() {
        if (closed || finalizing || camera == null) return
        if (timerSeconds == 0) {
            snapPhoto()
            return
        }
        counter.text = timerSeconds.toString()
        counter.visibility = View.VISIBLE
        // Ticks every 100 ms; rounding up shows 3 for 2950 ms remaining and 1 for 50 ms, and
        // onFinish takes the photo.
        countdown = object : CountDownTimer(timerSeconds * 1000L, 100) {
            override fun onTick(remaining: Long) {
                counter.text = ((remaining + 999) / 1000).toString()
            }

            override fun onFinish() {
                countdown = null
                counter.visibility = View.GONE
                snapPhoto()
            }
        }.start()
    }

    private fun snapPhoto() {
        if (closed) return
        val file = tempMedia(activity, "jpg")
        val imageCase = still
        // Set before capture so no other capture, flip or camera switch starts until
        // snapPhotoReady or onError clears it.
        finalizing = true
        if (imageCase == null) {
            // Without ImageCapture the photo is the preview frame, JPEG-encoded at quality 90
            // through activity.io; with no frame available the attempt is abandoned quietly.
            val bitmap = preview.bitmap
            if (bitmap == null) {
                finalizing = false
                file.delete()
                return
            }
            activity.io({
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }) { snapPhotoReady(file) }
            return
        }
        // The current display rotation orients the saved image.
        imageCase.targetRotation = preview.display?.rotation ?: Surface.ROTATION_0
        val metadata = ImageCapture.Metadata().apply {
            // Reverses front-camera photos horizontally.
            isReversedHorizontal = lens == CameraSelector.LENS_FACING_FRONT
        }
        imageCase.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build(),
            main,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    snapPhotoReady(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    finalizing = false
                    file.delete()
                    showStatus("La photo n’a pas pu être prise.")
                }
            },
        )
    }

    private fun snapPhotoReady(file: File) {
        finalizing = false
        // A photo that completes after close is deleted instead of shown.
        if (closed) file.delete() else activity.showDraft(MediaFile(file, "image/jpeg"))
    }

    private fun record() {
        val videoCase = video ?: return
        if (recording != null || finalizing) return
        // The press now belongs to the recording, so a release after it ends takes no photo.
        hold = false
        val file = tempMedia(activity, "mp4")
        discard = false
        // The recorder stops itself at 60 s or 20_840_448 bytes; Finalize accepts files of 1 to
        // 20_971_520 bytes, leaving room above the recorder's limit.
        val options = FileOutputOptions.Builder(file)
            .setDurationLimitMillis(60_000L)
            .setFileSizeLimit(20_840_448L)
            .build()
        videoCase.targetRotation = preview.display?.rotation ?: Surface.ROTATION_0
        try {
            val prepared = videoCase.output.prepareRecording(activity, options)
            val audio = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            // Audio is recorded only when RECORD_AUDIO is already granted; otherwise the clip is
            // silent.
            if (audio) prepared.withAudioEnabled()
            recording = prepared.start(main) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        shutter.setActive(true)
                        showStatus("● 00:00 / 01:00")
                    }
                    is VideoRecordEvent.Status -> {
                        // Whole seconds only: 42.9 s of recording shows ● 00:42 / 01:00.
                        val seconds = (event.recordingStats.recordedDurationNanos / 1_000_000_000).toInt()
                        showStatus(String.format("● %02d:%02d / 01:00", seconds / 60, seconds % 60))
                    }
                    is VideoRecordEvent.Finalize -> {
                        recording = null
                        finalizing = false
                        shutter.setActive(false)
                        // Hitting the duration or size limit still leaves a usable clip.
                        val usable = !event.hasError() ||
                            event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
                            event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                        if (!closed && !discard && usable && file.length() in 1..20_971_520L) {
                            activity.showDraft(MediaFile(file, "video/mp4"))
                        } else {
                            file.delete()
                            if (!closed && !discard) {
                                // Errors indicating no valid data or a failed encoding rebind the
                                // camera before the message is shown.
                                if (event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA ||
                                    event.error == VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED
                                ) bind()
                                showStatus("La vidéo n’a pas pu être enregistrée.")
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            file.delete()
            showStatus("La vidéo n’a pas pu être enregistrée.")
        }
    }

    private fun stopVideo(discardVideo: Boolean) {
        // discard only ever turns on here; record resets it for the next clip.
        discard = discard || discardVideo
        finalizing = true
        shutter.setActive(false)
        // While discarding the status pill is hidden, since the result will not be shown.
        showStatus(if (discard) "" else "Finalisation de la vidéo…")
        recording?.stop()
    }

    /**
     * Stops pending and running capture when the panel is paused; an active recording is
     * discarded, while a photo in flight still completes.
     */
    fun suspendCapture() {
        hold = false
        shutter.removeCallbacks(startVideo)
        cancelTimer()
        if (recording != null) stopVideo(true)
    }

    fun close() {
        // Set first so showStatus and the callbacks fired while stopping and unbinding see the
        // panel as closed.
        closed = true
        suspendCapture()
        provider?.unbindAll()
        camera?.cameraInfo?.zoomState?.removeObservers(activity)
    }

    /**
     * True only with no press, countdown, recording or pending capture.
     */
    fun idle(): Boolean = !hold && !finalizing && recording == null && countdown == null

    private fun showStatus(text: String) {
        if (closed) return
        status.text = text
        // An empty text hides the pill.
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
}

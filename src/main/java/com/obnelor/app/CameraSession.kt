/*
 * Binds CameraX preview and video capture to the activity's lifecycle, using the requested lens or
 * the other one if it is absent. Binding is asynchronous: the provider future's listener runs on
 * the main thread and compares a generation number, so a release or newer bind made in the
 * meantime voids the stale callback. On success it reports the VideoCapture and the lens actually
 * used through ready; on any exception it unbinds and calls failed.
 */
package com.obnelor.app

import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

class CameraSession(
    private val activity: ScreenActivity,
    private val view: PreviewView,
    private val ready: (VideoCapture<Recorder>, Boolean) -> Unit,
    private val failed: () -> Unit
) {
    /**
     * Incremented by every release; a pending listener compares it with the value it captured to
     * detect that it was superseded.
     */
    private var generationCounter = 0
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var video: VideoCapture<Recorder>? = null

    init {
        // FIT_CENTER shows the whole 4:3 frame inside the view instead of cropping it.
        view.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        view.scaleType = PreviewView.ScaleType.FIT_CENTER
    }

    /**
     * release runs first so earlier use cases are unbound and the counter moves on before the new
     * generation is captured.
     */
    fun bind(front: Boolean) {
        release()
        val generation = generationCounter
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            // The result is dropped if superseded or if the activity is no longer resumed by the
            // time the provider is ready.
            if (generation != generationCounter || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                var selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                val hasSelectedCamera = cameraProvider.hasCamera(selector)
                // finalFront reports the lens actually chosen, which differs from front when only
                // the other lens exists.
                val finalFront = if (hasSelectedCamera) front else {
                    selector = if (front) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
                    !front
                }
                // With neither lens present this throws, and the catch below turns it into failed.
                check(cameraProvider.hasCamera(selector))
                // display is null while the view is detached, and rotation then defaults to
                // ROTATION_0.
                val rotation = view.display?.rotation ?: Surface.ROTATION_0
                val nextPreview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).setTargetRotation(rotation).build()
                // Prefers SD, then HD, then FHD; if none is supported, the fallback takes the
                // nearest quality below SD or otherwise above it.
                val quality = QualitySelector.fromOrderedList(listOf(Quality.SD, Quality.HD, Quality.FHD), FallbackStrategy.lowerQualityOrHigherThan(Quality.SD))
                val recorder = Recorder.Builder().setQualitySelector(quality).build()
                val nextVideo = VideoCapture.withOutput(recorder).apply { setTargetRotation(rotation) }
                nextPreview.setSurfaceProvider(view.surfaceProvider)
                // Stored before bindToLifecycle so a release after a failed bind can still unbind
                // them.
                preview = nextPreview
                video = nextVideo
                cameraProvider.bindToLifecycle(activity, selector, nextPreview, nextVideo)
                ready(nextVideo, finalFront)
            } catch (_: Exception) {
                release()
                failed()
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * Unbinds only this session's use cases, and calls unbind only when one exists; the provider
     * is kept for later binds.
     */
    fun release() {
        generationCounter += 1
        listOfNotNull(preview, video).toTypedArray().takeIf { it.isNotEmpty() }?.let { provider?.unbind(*it) }
        preview = null
        video = null
    }
}

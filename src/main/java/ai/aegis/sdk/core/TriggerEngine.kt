package ai.aegis.sdk.core

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Engine for detecting and triggering events based on user behavior.
 * Listens for scroll depth, time on screen, and inactivity.
 */
class TriggerEngine {
    
    private val listeners = ConcurrentHashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()
    /**
     * The Main dispatcher resumes these jobs on the main thread. SupervisorJob keeps one failing
     * job from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var isStarted = false
    
    // Scroll tracking
    private val scrollDepthTargets = mutableSetOf<Int>()
    private val scrollDepthReached = mutableSetOf<Int>()
    
    // Time-based tracking
    private val timeOnScreenTargets = ConcurrentHashMap<Long, Job>()
    private var screenLoadTime: Long? = null
    
    // Exit intent tracking
    private var exitIntentEnabled = false
    private var exitIntentFired = false
    
    // Back button tracking
    private var backButtonEnabled = false
    
    // App backgrounding tracking
    private var appBackgroundingEnabled = false
    
    // Inactivity tracking
    private val inactivityTargets = ConcurrentHashMap<Long, Job>()
    private var lastActivityTime = System.currentTimeMillis()
    private var inactivityCheckJob: Job? = null
    
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Enabled while a back-button or exit-intent trigger waits, so only then is a press held back.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = onBackPressed()
    }

    // The app leaving the foreground, seen through the process lifecycle
    private val backgroundObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) = onAppBackgrounded()
    }
    
    fun on(eventType: String, callback: (Map<String, Any?>) -> Unit) {
        listeners.getOrPut(eventType) { mutableListOf() }.add(callback)
    }
    
    /**
     * Removes every callback registered for this type; for "back_button" it also stops holding
     * back presses.
     */
    fun off(eventType: String) {
        listeners.remove(eventType)
        if (eventType == "back_button") { backButtonEnabled = false; updateBackCallback() }
    }
    
    fun start() {
        // Calling start twice has no effect. After stop, start resets the load and activity times.
        if (isStarted) return
        
        screenLoadTime = System.currentTimeMillis()
        lastActivityTime = System.currentTimeMillis()
        
        // Start inactivity tracking
        setupInactivityTracking()
        isStarted = true
    }
    
    fun stop() {
        // Cancel all running jobs
        timeOnScreenTargets.values.forEach { it.cancel() }
        timeOnScreenTargets.clear()
        
        inactivityTargets.values.forEach { it.cancel() }
        inactivityTargets.clear()
        
        inactivityCheckJob?.cancel()
        inactivityCheckJob = null
        
        isStarted = false
    }
    
    // Register scroll depth trigger
    fun registerScrollDepth(depthPercent: Int) {
        scrollDepthTargets.add(depthPercent)
    }
    
    // Register time on screen trigger
    fun registerTimeOnScreen(seconds: Long) {
        // A duplicate is ignored while its job is pending. Once it fires, the key is removed and
        // the same value can be registered again.
        if (timeOnScreenTargets.containsKey(seconds)) return
        
        val job = scope.launch {
            // The delay counts from registration, not from screenLoadTime.
            delay(seconds * 1000)
            emit("time_on_screen_$seconds", mapOf(
                "seconds" to seconds,
                "screen" to getCurrentScreen()
            ))
            timeOnScreenTargets.remove(seconds)
        }
        timeOnScreenTargets[seconds] = job
    }
    
    // Register exit intent trigger
    fun registerExitIntent() {
        if (!exitIntentEnabled && !appBackgroundingEnabled) observeBackgrounding()
        exitIntentEnabled = true
        updateBackCallback()
    }
    
    // Register back button trigger
    fun registerBackButton() {
        backButtonEnabled = true
        updateBackCallback()
    }
    
    // Register app backgrounding trigger
    fun registerAppBackgrounding() {
        if (!exitIntentEnabled && !appBackgroundingEnabled) observeBackgrounding()
        appBackgroundingEnabled = true
    }

    /**
     * Hands back presses in this activity to the engine, in place of the last activity attached.
     * Call on the main thread.
     */
    internal fun attach(activity: ComponentActivity) {
        backCallback.remove()
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
    }

    // Only the first press after registerBackButton is held back; later presses leave as usual.
    private fun onBackPressed() {
        if (backButtonEnabled) {
            backButtonEnabled = false
            emit("back_button", mapOf("screen" to getCurrentScreen()))
        }
        fireExitIntent("back_button")
        updateBackCallback()
    }

    // Fires on every backgrounding while registered.
    private fun onAppBackgrounded() {
        if (appBackgroundingEnabled) emit("app_backgrounding", mapOf("screen" to getCurrentScreen()))
        fireExitIntent("app_backgrounding")
        updateBackCallback()
    }

    // Exit intent fires once, on the first back press or backgrounding after registerExitIntent.
    private fun fireExitIntent(source: String) {
        if (!exitIntentEnabled || exitIntentFired) return
        exitIntentFired = true
        emit("exit_intent", mapOf("source" to source, "screen" to getCurrentScreen()))
    }

    // Registration may come from a background thread; the callback and lifecycle want the main one.
    private fun updateBackCallback() {
        handler.post { backCallback.isEnabled = backButtonEnabled || (exitIntentEnabled && !exitIntentFired) }
    }

    private fun observeBackgrounding() {
        handler.post { ProcessLifecycleOwner.get().lifecycle.addObserver(backgroundObserver) }
    }
    
    // Register inactivity trigger
    fun registerInactivity(idleSeconds: Long) {
        if (inactivityTargets.containsKey(idleSeconds)) return
        
        val job = scope.launch {
            delay(idleSeconds * 1000)
            val timeSinceActivity = System.currentTimeMillis() - lastActivityTime
            // Rechecks idle time at wake-up, so the event fires only if the full idle span really
            // passed since the last activity.
            if (timeSinceActivity >= idleSeconds * 1000) {
                emit("inactivity_$idleSeconds", mapOf(
                    "idle_seconds" to idleSeconds,
                    "last_activity" to lastActivityTime
                ))
            }
            inactivityTargets.remove(idleSeconds)
        }
        inactivityTargets[idleSeconds] = job
    }
    
    // Track scroll position
    fun trackScrollPosition(recyclerView: RecyclerView) {
        if (!isStarted) return
        
        val layoutManager = recyclerView.layoutManager ?: return
        val totalItemCount = layoutManager.itemCount
        val visibleItems = if (layoutManager is LinearLayoutManager) {
            layoutManager.findLastVisibleItemPosition() + 1
        } else 0
        
        // Returning here avoids dividing by an empty item count.
        if (totalItemCount == 0) return
        
        // This is the share of items up to the last visible one, so the list's end is 100. For
        // example, last visible position 24 of 100 items gives 25. Layout managers other than
        // LinearLayoutManager count as 0.
        val scrollPercent = ((visibleItems.toFloat() / totalItemCount) * 100).toInt()
        
        for (targetDepth in scrollDepthTargets) {
            // Each depth fires at most once per instance, because scrollDepthReached is never
            // cleared, not even by stop.
            if (scrollPercent >= targetDepth && !scrollDepthReached.contains(targetDepth)) {
                scrollDepthReached.add(targetDepth)
                emit("scroll_depth_$targetDepth", mapOf(
                    "depth_percent" to targetDepth,
                    "current_scroll" to scrollPercent
                ))
            }
        }
    }
    
    // Track ScrollView scroll position
    fun trackScrollPosition(scrollY: Int, contentHeight: Int, viewHeight: Int) {
        if (!isStarted) return
        if (contentHeight == 0) return
        
        // The bottom edge of the viewport is used. For example, scrollY 600 plus viewHeight 400
        // over a content height of 2000 gives 50.
        val scrollPercent = ((scrollY + viewHeight).toFloat() / contentHeight * 100).toInt()
        
        for (targetDepth in scrollDepthTargets) {
            if (scrollPercent >= targetDepth && !scrollDepthReached.contains(targetDepth)) {
                scrollDepthReached.add(targetDepth)
                emit("scroll_depth_$targetDepth", mapOf(
                    "depth_percent" to targetDepth,
                    "current_scroll" to scrollPercent
                ))
            }
        }
    }
    
    // Track user activity (for inactivity detection)
    fun trackUserActivity() {
        lastActivityTime = System.currentTimeMillis()
        // Any activity drops pending inactivity targets, and they fire again only after they are
        // registered again.
        inactivityTargets.values.forEach { it.cancel() }
        inactivityTargets.clear()
    }
    
    private fun setupInactivityTracking() {
        inactivityCheckJob = scope.launch {
            while (isActive) {
                delay(1000) // Check every second
                
                val timeSinceActivity = System.currentTimeMillis() - lastActivityTime
                val targetsToRemove = mutableListOf<Long>()
                
                // The once-a-second poll fires every target whose idle threshold has passed, then
                // removes it and cancels its delayed job, so one idle span fires once.
                for ((seconds, _) in inactivityTargets) {
                    if (timeSinceActivity >= seconds * 1000) {
                        emit("inactivity_$seconds", mapOf(
                            "idle_seconds" to seconds,
                            "last_activity" to lastActivityTime
                        ))
                        targetsToRemove.add(seconds)
                    }
                }
                
                targetsToRemove.forEach { inactivityTargets.remove(it)?.cancel() }
            }
        }
    }
    
    /**
     * Copies data and adds "type" and "timestamp", which overwrite keys of the same name. Each
     * callback is posted to the main looper, so it runs after emit returns, and every callback
     * gets the same map.
     */
    internal fun emit(eventType: String, data: Map<String, Any?>) {
        val eventData = data.toMutableMap().apply {
            put("type", eventType)
            put("timestamp", System.currentTimeMillis())
        }
        
        listeners[eventType]?.forEach { callback ->
            handler.post {
                callback(eventData)
            }
        }
    }
    
    internal fun getCurrentScreen(): String {
        return "unknown"
    }
    
    fun destroy() {
        stop()
        handler.post {
            backCallback.remove()
            ProcessLifecycleOwner.get().lifecycle.removeObserver(backgroundObserver)
        }
        // Once the scope is cancelled, later launches from it never run.
        scope.cancel()
    }
}

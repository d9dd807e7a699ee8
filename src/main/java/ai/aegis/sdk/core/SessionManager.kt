/*
 * Tracks an app-wide session id and reports session start and end through a callback. It is driven
 * by process foreground and background events once startTracking registers this observer. A new id
 * is made when the app returns to the foreground more than sessionTimeout after the current
 * session began. Each move to the background reports the elapsed session length.
 */
package ai.aegis.sdk.core

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.UUID

/**
 * Manages session lifecycle and tracking
 */
class SessionManager(
    private val application: Application,
    private val sessionTimeout: Long = 1800000L // 30 minutes
) : DefaultLifecycleObserver {

    var sessionId: String = UUID.randomUUID().toString()
        private set

    private var sessionStartTime: Long = System.currentTimeMillis()
    private var eventCallback: ((SessionEvent) -> Unit)? = null

    data class SessionEvent(
        val name: String,
        val properties: Map<String, Any>
    )

    fun startTracking(eventCallback: (SessionEvent) -> Unit) {
        this.eventCallback = eventCallback
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun reset() {
        sessionId = UUID.randomUUID().toString()
        sessionStartTime = System.currentTimeMillis()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Measured from the session start, not from when the app went to the background. With the
        // 30-minute default, a session started 31 minutes ago rolls over on return even if the app
        // was only just backgrounded.
        val timeSinceBackground = System.currentTimeMillis() - sessionStartTime

        // If more than the session timeout has passed since the session started, start a new session
        if (timeSinceBackground > sessionTimeout) {
            sessionId = UUID.randomUUID().toString()
            sessionStartTime = System.currentTimeMillis()

            eventCallback?.invoke(
                SessionEvent(
                    name = "Session Started",
                    properties = mapOf("session_id" to sessionId)
                )
            )
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // Duration in seconds as a Double, for example 90,500 ms gives 90.5.
        val sessionDuration = (System.currentTimeMillis() - sessionStartTime) / 1000.0

        eventCallback?.invoke(
            SessionEvent(
                name = "Session Ended",
                properties = mapOf(
                    "session_id" to sessionId,
                    "duration_seconds" to sessionDuration
                )
            )
        )
    }
}

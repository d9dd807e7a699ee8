package ai.aegis.sdk.inapp

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch

internal class KeepaliveObserver : DefaultLifecycleObserver {
    /**
     * onStart cannot suspend, so the refresh is launched on AegisInbox.scope without waiting.
     */
    override fun onStart(owner: LifecycleOwner) {
        // Back in the foreground: refresh the inbox.
        AegisInbox.scope.launch { AegisInbox.refresh() }
    }
}

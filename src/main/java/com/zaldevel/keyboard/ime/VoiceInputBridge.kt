/*
 * Links voice input between components through broadcasts. Start, stop and clear commands arrive
 * through the receiver that register builds. Status and recognition results go out through
 * sendVoiceStatus and sendVoiceResult. The shared permission string restricts broadcasts in both
 * directions. Both sides must match the action and extra constants exactly.
 */
package com.zaldevel.keyboard.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

object VoiceInputBridge {
    const val ACTION_VOICE_STATUS = "com.zaldevel.keyboard.voice.ACTION_VOICE_STATUS"
    const val ACTION_VOICE_RESULT = "com.zaldevel.keyboard.voice.ACTION_VOICE_RESULT"
    const val ACTION_VOICE_START = "com.zaldevel.keyboard.voice.ACTION_VOICE_START"
    const val ACTION_VOICE_STOP = "com.zaldevel.keyboard.voice.ACTION_VOICE_STOP"
    const val ACTION_VOICE_CLEAR = "com.zaldevel.keyboard.voice.ACTION_VOICE_CLEAR"

    /** Signature permission declared in the manifest: only apps signed with the same key send commands or get results. */
    const val PERMISSION = "com.zaldevel.keyboard.permission.VOICE_INPUT_BRIDGE"

    /**
     * Extra keys that receivers of status and result broadcasts read; renaming any of them breaks
     * the other side.
     */
    const val EXTRA_AUTO_STOPS = "auto_stops"
    const val EXTRA_SUCCESS = "success"
    const val EXTRA_TEXT = "text"
    const val EXTRA_ERROR = "error"

    fun sendVoiceStatus(context: Context, autoStops: Boolean) {
        // Passing PERMISSION as the receiver permission means only receivers that hold it get this
        // broadcast.
        context.sendBroadcast(
            Intent(ACTION_VOICE_STATUS).apply {
                putExtra(EXTRA_AUTO_STOPS, autoStops)
            },
            PERMISSION
        )
    }

    fun sendVoiceResult(context: Context, success: Boolean, text: String?, error: String?) {
        context.sendBroadcast(
            Intent(ACTION_VOICE_RESULT).apply {
                putExtra(EXTRA_SUCCESS, success)
                // Text and error may be null; getStringExtra then reads them back as null, so
                // receivers must handle either one being absent.
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_ERROR, error)
            },
            PERMISSION
        )
    }

    /**
     * Returns the receiver so the caller owns it and must unregister it on the same context when
     * done; each call registers a new receiver.
     */
    fun register(
        context: Context,
        onStart: () -> Unit,
        onStop: () -> Unit,
        onClear: () -> Unit
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Any other action, or a null intent, is ignored, so the filter below and this
                // when must list the same actions.
                when (intent?.action) {
                    ACTION_VOICE_START -> onStart()
                    ACTION_VOICE_STOP -> onStop()
                    ACTION_VOICE_CLEAR -> onClear()
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(ACTION_VOICE_START)
            addAction(ACTION_VOICE_STOP)
            addAction(ACTION_VOICE_CLEAR)
        }

        // The PERMISSION argument admits only senders that hold it. The null scheduler delivers
        // onReceive on the main thread. RECEIVER_EXPORTED allows broadcasts from other apps.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )

        return receiver
    }
}

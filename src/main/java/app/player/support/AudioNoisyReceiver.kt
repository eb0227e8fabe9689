/*
 * Turns the system's audio-becoming-noisy broadcast, such as headphones being unplugged, into a
 * call to BackgroundPlayService.onNoisy. Nothing happens when that callback is unset.
 */
package app.player.support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.garlenex.player.internal.BackgroundPlayService

class AudioNoisyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            BackgroundPlayService.onNoisy?.invoke()
        }
    }
}

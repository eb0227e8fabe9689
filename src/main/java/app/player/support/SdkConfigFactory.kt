/*
 * Returns the shared SdkConfig.DEFAULT instance on every call, with nothing changed.
 */
package app.player.support

import com.garlenex.player.config.SdkConfig

internal object SdkConfigFactory {
    fun createDefaultConfig(): SdkConfig = SdkConfig.DEFAULT
}

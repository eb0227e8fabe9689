/*
 * Passes each Surface it receives straight to the player's engine for rendering, with no checks or
 * state changes.
 */
package app.player.support

import android.view.Surface
import com.garlenex.player.GarlenexPlayer

/**
 * 类：FallbackSurfaceAction
 * 作用：把 Surface 交给播放引擎用于渲染
 */
internal class FallbackSurfaceAction(private val player: GarlenexPlayer) : (Surface) -> Unit {

    override fun invoke(surface: Surface) {
        player.engine.setSurface(surface)
    }
}

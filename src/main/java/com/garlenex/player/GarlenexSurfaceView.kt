/*
 * SurfaceView that registers itself as its holder's callback and passes each newly created surface
 * to whatever action the player assigned last.
 */
package com.garlenex.player

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * 自定义SurfaceView — 在surface创建时自动通知播放器绑定
 */
class GarlenexSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    /** surface创建时由播放器赋值的回调 */
    internal var onSurfaceAvailable: ((Surface) -> Unit)? = null

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Nothing is forwarded until a player has bound the view; size changes and destruction are
        // ignored.
        onSurfaceAvailable?.invoke(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}

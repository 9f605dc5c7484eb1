// Stand-in for mpv-android's BaseMPVView: a SurfaceView that hands its Surface to the mpv core it holds.
package `is`.xyz.mpv

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

open class BaseMPVView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    var mpv: MPV? = null
        protected set

    // The video output restored each time a Surface comes back.
    private var voInUse = "gpu"

    init {
        holder.addCallback(this)
    }

    fun setVo(vo: String) {
        voInUse = vo
        mpv?.setOptionString("vo", vo)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val core = mpv ?: return
        core.attachSurface(holder.surface)
        core.setOptionString("force-window", "yes")
        core.setPropertyString("vo", voInUse)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        mpv?.setPropertyString("android-surface-size", "${width}x$height")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        val core = mpv ?: return
        core.setPropertyString("vo", "null")
        core.setOptionString("force-window", "no")
        core.detachSurface()
    }
}

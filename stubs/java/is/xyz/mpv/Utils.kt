// Stand-in for mpv-android's Utils: only copyAssets, which puts the app's asset files where mpv reads its config.
package `is`.xyz.mpv

import android.content.Context
import java.io.File
import java.io.IOException

object Utils {
    /** Copies each top-level asset file into filesDir once; folders are skipped. */
    @Throws(IOException::class)
    fun copyAssets(context: Context) {
        val assets = context.assets
        for (name in assets.list("").orEmpty()) {
            val target = File(context.filesDir, name)
            if (target.exists()) continue
            val input = try { assets.open(name) } catch (e: IOException) { continue }
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
        }
    }
}

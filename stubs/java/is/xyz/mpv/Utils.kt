// Stand-in for mpv-android's Utils: only copyAssets, which puts the app's mpv config files where mpv reads them.
package `is`.xyz.mpv

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object Utils {
    // The files mpv looks up in its config directory (filesDir); the app may ship any of them as assets.
    private val CONFIG_FILES = listOf("mpv.conf", "input.conf", "subfont.ttf", "cacert.pem")

    /** Copies each config file the app's assets hold into filesDir, once. */
    @Throws(IOException::class)
    fun copyAssets(context: Context) {
        for (name in CONFIG_FILES) {
            val target = File(context.filesDir, name)
            if (target.exists()) continue
            val input = try { context.assets.open(name) } catch (e: FileNotFoundException) { continue }
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
        }
    }
}

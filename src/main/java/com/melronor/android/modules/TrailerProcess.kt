/*
 * Detects whether the running process is the one whose name ends in ":trailer", and builds the
 * HTML page that plays a trailer through the YouTube iframe API. The page reports through
 * document.title as 'fv:<state>:<data>:<n>'. The counter n makes every report a new title, even
 * when the same state repeats.
 */
package com.melronor.android.modules

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

object TrailerProcess {
    const val SUFFIX = "trailer"

    /**
     * Keys are limited to 6–20 letters, digits, '_' or '-', because the key is pasted into a
     * JavaScript string literal.
     */
    private val KEY = Regex("^[A-Za-z0-9_-]{6,20}$")

    /** Derived from /proc/self/cmdline: true when the process name ends in ":trailer". */
    fun isTrailerProcess(): Boolean =
        runCatching {
            // cmdline holds NUL-separated arguments, and the first one is the process name. Any
            // read failure yields false.
            InputStreamReader(FileInputStream(File("/proc/self/cmdline")), Charsets.UTF_8).use { it.readText() }
                .substringBefore('\u0000').trim()
                .endsWith(":$SUFFIX")
        }.getOrDefault(false)

    fun html(key: String, origin: String): String {
        // A key that fails the pattern throws IllegalArgumentException before any HTML is built.
        require(KEY.matches(key)) { "bad trailer key" }
        // fvToggle does nothing until the player exists. It pauses when the state is 1 or 3 and
        // plays otherwise.
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body,#p{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head><body><div id="p"></div><script>
var p,n=0;function s(a,b){document.title='fv:'+a+':'+b+':'+(++n)}
function onYouTubeIframeAPIReady(){p=new YT.Player('p',{width:'100%',height:'100%',videoId:'$key',host:'https://www.youtube-nocookie.com',
playerVars:{autoplay:1,playsinline:1,rel:0,fs:0,enablejsapi:1,origin:'$origin'},
events:{onReady:function(e){e.target.playVideo()},onError:function(e){s('error',e.data)}}})}
function fvToggle(){if(!p||!p.getPlayerState)return;var t=p.getPlayerState();if(t===1||t===3)p.pauseVideo();else p.playVideo()}
</script><script src="https://www.youtube.com/iframe_api" onerror="s('unreachable',0)"></script></body></html>"""
    }
}

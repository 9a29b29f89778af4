/*
 * Small static helpers that convert dp to pixels, format millisecond durations as m:ss, locate the
 * media cache folder, hash bytes with SHA-256 and empty a folder.
 */
package com.evnemex.utils

import android.content.Context
import com.evnemex.EvneMexApp
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

object AppUtils {

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources
            .displayMetrics
            .densityDpi
                .toFloat()

        // densityDpi/160 is the scale factor, so 10 dp at 480 dpi gives 10*3 = 30 px; toInt drops
        // any fraction.
        return (dp * (density / 160f)).toInt()
    }

    /**
     * Formats a duration given in milliseconds as minutes and seconds, optionally with a leading minus sign
     */
    @JvmStatic
    fun formatDuration(duration: Long, prefixMinus: Boolean): String {
        // For 125000 ms there are 2 whole minutes and 125 - 120 = 5 seconds left over, giving
        // "2:05"; minutes are not wrapped at 60.
        return String.format(Locale.getDefault(),
            "%s%01d:%02d",
            if (prefixMinus) "-" else "",
            // Duration in minutes
            TimeUnit.MILLISECONDS.toMinutes(duration),
            // Seconds left over after the whole minutes
            TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(duration)
            ))
    }

    @JvmStatic
    fun getMediaFilesDir(): File {
        return File(EvneMexApp.getInstance().cacheDir, "media_files")
    }

    fun sha256(base: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(base)
        return md.digest()
    }

    fun clearDirectory(dir: File) {
        if (dir.isDirectory) {
            // Deletes direct children only; a non-empty subfolder survives because File.delete
            // refuses it.
            for (child in dir.list()) {
                File(dir, child).delete()
            }
        }
    }
}

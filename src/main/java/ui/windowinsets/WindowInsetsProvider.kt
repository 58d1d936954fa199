/*
 * Builds WindowInsetsCompat from the window metrics of the context's WindowManager.
 */
package ui.windowinsets

import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsProvider {
    fun createWindowInsets(context: android.content.Context): WindowInsetsCompat {
        // currentWindowMetrics needs API level 30; !! throws if no WindowManager is returned.
        val windowMetrics = context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics
        return WindowInsetsCompat.toWindowInsetsCompat(windowMetrics.windowInsets)
    }
}

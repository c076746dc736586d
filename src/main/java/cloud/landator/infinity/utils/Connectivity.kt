/*
 * Reports whether an active network exists and is connected; with no active network the answer is
 * false.
 */
package cloud.landator.infinity.utils

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {
    fun isConnectedToNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}

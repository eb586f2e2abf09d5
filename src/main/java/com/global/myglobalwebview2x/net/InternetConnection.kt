/*
 * Reports whether the device is online: when there is no active network, the safe call yields
 * null, and comparing null with true gives false.
 */
package com.global.myglobalwebview2x.net

import android.content.Context
import android.net.ConnectivityManager

object InternetConnection {

    fun check(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}

/*
 * Checks that every permission in the array is already granted to the activity; an empty array
 * yields true, since all() holds when nothing is tested.
 */
package com.global.myglobalwebview2x.util

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object Utils {

    fun checkPermissions(activity: Activity, permissions: Array<String>): Boolean {
        return permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
    }
}

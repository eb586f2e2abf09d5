/*
 * Shared compile-time constants: home and notification URLs built from one base path and app-id
 * query, intent extra keys, a log tag and a request code.
 */
package com.global.myglobalwebview2x.util

object Constants {
    private const val BASE_URL = "https://portal.example/demo/management-office/apps/pegawai/"
    private const val APP_ID = "1.0"
    /**
     * Expands at compile time to BASE_URL followed by "?id_app=1.0".
     */
    const val HOME_PAGE = "${BASE_URL}?id_app=$APP_ID"
    const val GET_NOTIFICATION = "${BASE_URL}process/notification.php?id_app=$APP_ID"
    const val EXTRA_URL = "extra_url"
    const val EXTRA_ID = "extra_id"

    const val TAG = "SetBud"

    interface REQUESTS {
        companion object {
            const val USER_PERMISSION: Int = 0
        }
    }

}

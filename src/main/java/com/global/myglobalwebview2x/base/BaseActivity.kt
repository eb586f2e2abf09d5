/*
 * Common open base type for activities, adding nothing to the platform Activity.
 */
package com.global.myglobalwebview2x.base

import android.app.Activity

open class BaseActivity : Activity()

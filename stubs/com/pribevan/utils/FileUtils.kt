// Stand-in for the utils library's FileUtils.
package com.pribevan.utils

import android.content.Context

object FileUtils {
    /** The text of asset [name]. */
    fun c(name: String, context: Context) = context.assets.open(name).bufferedReader().use { it.readText() }
}

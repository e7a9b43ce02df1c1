// Stand-in for the base library's EventBusUtils: named channels on androidx LiveData.
package com.jxrmdn.base.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

class EventBusUtils private constructor() {
    private val data = MutableLiveData<Any?>()
    private var posts = 0

    /** Hands [observer] each value posted after this call, while [owner] is active. */
    fun m(owner: LifecycleOwner, observer: (Any?) -> Unit) {
        val seen = posts
        data.observe(owner) { if (posts > seen) observer(it) }
    }

    fun g(value: Any?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { g(value) }
            return
        }
        posts++
        data.value = value
    }

    companion object {
        private val channels = HashMap<String, EventBusUtils>()

        fun get(key: String) = channels.getOrPut(key) { EventBusUtils() }
    }
}

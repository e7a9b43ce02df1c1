// Stand-in for the network library's CreateTaskFactory, on Retrofit with Gson. The system
// property tenant.api gives the tenant server's base address.
package com.pribevan.xsb_core_net.factory

import android.os.Handler
import android.os.Looper
import com.pribevan.xsb_core_net.NetGoCallBack
import com.pribevan.xsb_core_net.annotation.MvpNetResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CreateTaskFactory {
    fun <T> createService(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(System.getProperty("tenant.api", "http://localhost:8080/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)

    /** Runs [task] off the main thread, then calls [callback]'s marked method on the main thread. */
    fun <T> createTask(callback: NetGoCallBack, task: Call<T>, type: Int) {
        fun result(isSuccess: Boolean, vararg args: Any?) = Handler(Looper.getMainLooper()).post {
            callback.javaClass.declaredMethods
                .first { it.getAnnotation(MvpNetResult::class.java)?.isSuccess == isSuccess }
                .invoke(callback, *args)
        }
        task.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) result(true, response.body()) else result(false, response.message(), response.code())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                result(false, t.message, -1)
            }
        })
    }
}

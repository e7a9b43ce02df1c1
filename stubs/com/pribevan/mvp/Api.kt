// Stand-in for the mvp library's Api: the tenant server's requests, as a Retrofit service.
package com.pribevan.mvp

import com.pribevan.mvp.bean.TenantListResponse
import com.pribevan.mvp.bean.TenantListResponseData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface Api {
    @GET("tenant/list")
    fun getTenantList(@Query("tenantId") tenantId: String): Call<TenantListResponse>

    @GET("tenant/version")
    fun getTenantVersion(@Query("tenantId") tenantId: String): Call<TenantListResponseData>
}

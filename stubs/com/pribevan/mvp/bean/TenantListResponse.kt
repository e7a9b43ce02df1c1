// Stand-in for the mvp library's tenant beans, with the fields that the project reads.
package com.pribevan.mvp.bean

class TenantListResponse(var data: MutableList<TenantListResponseData>? = null)

class TenantListResponseData(
    var id: Int = 0,
    var name: String? = null,
    var location_name: String? = null,
    var roaming_switch: Int = 0,
    var location_switch: Int = 0
)

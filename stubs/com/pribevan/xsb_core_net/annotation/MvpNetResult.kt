// Stand-in for the network library's annotation: marks a NetGoCallBack's success or failure method.
package com.pribevan.xsb_core_net.annotation

@Target(AnnotationTarget.FUNCTION)
annotation class MvpNetResult(val isSuccess: Boolean = true)

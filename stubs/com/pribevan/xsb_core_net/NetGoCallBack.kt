// Stand-in for the network library's callback: CreateTaskFactory calls its @MvpNetResult methods.
package com.pribevan.xsb_core_net

abstract class NetGoCallBack

/*
 * Builds a JSON-RPC call from a method name, a numeric id defaulting to 0 and optional string
 * params.
 */
package com.lannoren.appmakerstorenative.data.entity.rpc

class JsonRpcRequest(var method: String) {
    var id: Int = 0
    var params: Map<String, String>? = null
}

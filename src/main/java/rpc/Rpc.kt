/*
 * Holds an RPC status, which is ok only for code 0, and a map of response headers.
 */
package rpc

data class GrpcStatus(val code: Int, val description: String?) {
  fun isOk() = code == 0
}

data class Headers(val map: Map<String, String>)

// Stand-in for a location device's SDK, not rebuilt here: it hands each value on as named.
package com.transistorsoft.locationmanager.http

class HttpResponse(val status: Int, val body: String?)

class HttpService {
  val listeners = mutableListOf<(HttpResponse) -> Unit>()

  companion object {
    @JvmStatic fun b(service: HttpService, response: HttpResponse) = service.listeners.forEach { it(response) }
  }
}

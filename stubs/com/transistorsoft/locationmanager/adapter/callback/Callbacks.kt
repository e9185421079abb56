// Stand-in for a location device's SDK, not rebuilt here: it hands each value on as named.
package com.transistorsoft.locationmanager.adapter.callback

import com.transistorsoft.locationmanager.location.TSLocation

interface TSCallback {
  fun onSuccess()

  fun onFailure(error: String)
}

interface TSLocationCallback {
  fun onLocation(location: TSLocation)

  fun onError(code: Int)
}

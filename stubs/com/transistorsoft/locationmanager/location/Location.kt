// Stand-in for a location device's SDK, not rebuilt here: it hands each value on as named.
package com.transistorsoft.locationmanager.location

import com.transistorsoft.locationmanager.adapter.callback.TSLocationCallback

class TSLocation

class TSLocationManager {
  var lastLocation: TSLocation? = null

  companion object {
    @JvmStatic fun d(callback: TSLocationCallback, location: TSLocation) = callback.onLocation(location)
  }
}

class SingleLocationResult(val location: TSLocation)

class SingleLocationRequest {
  companion object {
    @JvmStatic fun b(manager: TSLocationManager, result: SingleLocationResult) {
      manager.lastLocation = result.location
    }
  }
}

// Stand-in for a location device's SDK, not rebuilt here: it hands each value on as named.
package com.transistorsoft.locationmanager.adapter

import com.transistorsoft.locationmanager.adapter.callback.TSCallback

class BackgroundGeolocation {
  companion object {
    @JvmStatic fun q(bg: BackgroundGeolocation, callback: TSCallback) = callback.onSuccess()
  }
}

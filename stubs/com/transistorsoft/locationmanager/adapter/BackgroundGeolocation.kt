// Stand-in for a location device's SDK, not rebuilt here: it hands each value on to the callback,
// listener or manager named. Names are the obfuscated ones that jobs 20 to 23 call.
package com.transistorsoft.locationmanager.adapter

import com.transistorsoft.locationmanager.adapter.callback.TSCallback

class BackgroundGeolocation {
  companion object {
    @JvmStatic fun q(bg: BackgroundGeolocation, callback: TSCallback) = callback.onSuccess()
  }
}

// Stand-in for androidx.window's SidecarWindowBackend, which no reachable registry serves: only the
// callback wrapper that job 3 uses.
package androidx.window.layout.adapter.sidecar

import java.util.function.Consumer
import windowlayout.LayoutInfo

class SidecarWindowBackend {
  class WindowLayoutChangeCallbackWrapper(val c: Consumer<LayoutInfo>)
}

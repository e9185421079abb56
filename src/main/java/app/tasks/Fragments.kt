/*
 * Models fragment operations and their visual effects. A Fragment holds an optional view, and an
 * EffectsController keeps its container and the operations waiting on it. Each FragmentOperation
 * keeps a list of effects still running and marks itself complete once completeEffect leaves that
 * list empty. TransitionUtils.applyState puts a view into a State by adding it to the container,
 * removing it from its parent, or changing its visibility.
 */
package app.tasks

import android.util.Log
import android.view.View
import android.view.ViewGroup

class Fragment(var mView: View? = null) {
  val view get() = mView
}

abstract class EffectsController(val container: ViewGroup) {
  val pendingOperations = mutableListOf<FragmentOperation>()

  enum class State { REMOVED, VISIBLE, GONE, INVISIBLE }

  open class FragmentOperation(val finalState: State, val fragment: Fragment) {
    val effects = mutableListOf<Any>()
    var isComplete = false

    /**
     * Removing an effect that is not in the list changes nothing, but an already empty list still
     * sets isComplete.
     */
    fun completeEffect(effect: Any) {
      effects.remove(effect)
      if (effects.isEmpty()) isComplete = true
    }
  }

  class FragmentBackOperation(finalState: State, fragment: Fragment) : FragmentOperation(finalState, fragment)
}

class DefaultEffectsController(container: ViewGroup) : EffectsController(container) {
  class FragmentTransition(val transitionInfos: List<TransitionInfo>)
  class TransitionInfo(val operation: FragmentOperation)
}

object FragmentManagerUtils {
  fun isLoggingEnabled(level: Int) = Log.isLoggable("FragmentManager", level)
}

object TransitionUtils {
  fun applyState(state: EffectsController.State, view: View?, container: ViewGroup) {
    // A fragment with no view leaves the container untouched.
    view ?: return
    when (state) {
      EffectsController.State.REMOVED -> (view.parent as? ViewGroup)?.removeView(view)
      EffectsController.State.VISIBLE -> {
        // Only a detached view is added, because addView throws for a view that already has a
        // parent; a view held by another parent stays there.
        if (view.parent == null) container.addView(view)
        view.visibility = View.VISIBLE
      }
      EffectsController.State.GONE -> view.visibility = View.GONE
      EffectsController.State.INVISIBLE -> view.visibility = View.INVISIBLE
    }
  }
}

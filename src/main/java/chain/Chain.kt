/*
 * Schedules steps one after another. afterStep looks up current in steps and hands the following
 * step, if any, to the executor in a type-19 TaskRunner; a null current gives index -1, so the
 * first step is scheduled.
 */
package chain

import app.tasks.TaskRunner
import java.util.concurrent.Executor

class RunnableStep(val action: Runnable)

class ChainedRunnable(val steps: List<RunnableStep>, val executor: Executor) {
  var current: RunnableStep? = null
  val afterStep = Runnable {
    val next = steps.indexOf(current) + 1
    if (next < steps.size) executor.execute(TaskRunner(19, this, steps[next]))
  }
}

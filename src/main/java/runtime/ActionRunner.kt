package runtime

import java.util.concurrent.Callable

/**
 * Runs an action on the calling thread and hands back what it returned.
 */
class ActionRunner {
    fun run(action: Callable<*>): Any? = action.call()
}

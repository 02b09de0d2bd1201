// Stand-in for CameraX's callback executor type (library internal, not served here).
package executors

import java.util.concurrent.Executor

fun interface CallbackExecutor : Executor

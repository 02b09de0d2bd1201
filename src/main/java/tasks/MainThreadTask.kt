package tasks

import android.content.Context
import android.widget.Toast

/**
 * Posted on the main thread when a duty check that is still shown here went to another driver:
 * tells the driver so.
 */
class MainThreadTask(
    val context: Context,
    val kind: Int,
) : Runnable {
    override fun run() {
        Toast.makeText(context, "This trip went to another driver", Toast.LENGTH_LONG).show()
    }
}

package callbacks

import android.app.Activity
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Completion of the full-screen offer's reject write: a failure is logged, and the screen closes
 * either way.
 */
class RejectRideCompleteListener(
    val db: FirebaseFirestore,
    val uid: String,
    val activity: Activity,
    val kind: Int,
) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        if (!task.isSuccessful) {
            Log.d("TNTA_INCOMING", "reject by $uid failed: ${task.exception?.message}")
        }
        activity.finish()
    }
}

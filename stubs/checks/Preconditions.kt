// Stand-in for CameraX's Preconditions (library internal, not served here).
package checks

object Preconditions {
    @JvmStatic
    fun checkState(expression: Boolean, message: String) = check(expression) { message }
}

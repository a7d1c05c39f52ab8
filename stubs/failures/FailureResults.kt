// Stand-in for a plugin's failure helper (not shipped with this app): wraps an error as a failed
// result.
package failures

object FailureResults {
    @JvmStatic
    fun wrap(error: Throwable): Result<Unit> = Result.failure(error)
}

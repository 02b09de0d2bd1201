package result;

public final class ResultHelper {
    private ResultHelper() {}

    /** The exception of a FailureResult; null for anything else. */
    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof FailureResult ? ((FailureResult) outcome).exception : null;
    }
}

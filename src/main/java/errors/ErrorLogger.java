package errors;

import result.FailureResult;

public final class ErrorLogger {
    private ErrorLogger() {}

    /** Turns a caught throwable into a FailureResult. */
    public static FailureResult capture(Throwable t) {
        return new FailureResult(t);
    }
}

package result;

/** The outcome of a step that succeeded with nothing to return. */
public final class SuccessResult {
    public static final SuccessResult INSTANCE = new SuccessResult();

    private SuccessResult() {}
}

package j$.util.function;

/**
 * Stand-in for Android's desugar runtime type j$.util.function.BiFunction.
 */
public interface BiFunction {
    Object apply(Object t, Object u);
}

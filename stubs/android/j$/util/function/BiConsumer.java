package j$.util.function;

/**
 * Stand-in for Android's desugar runtime type j$.util.function.BiConsumer.
 */
public interface BiConsumer {
    void accept(Object t, Object u);
}

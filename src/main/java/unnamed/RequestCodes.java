/*
 * A counter shared by the whole process; the codes start at 1 again after each process start, and
 * incrementAndGet keeps concurrent callers from getting the same code.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a different one on every call.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}

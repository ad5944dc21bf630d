// Stand-in for GeckoView's GeckoResult, with only the members the app and its tests call.
// GeckoView is a renderer that no registry here serves.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> { void accept(T value); }

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private T value;
    private Throwable failure;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static GeckoResult<AllowOrDeny> allow() { return fromValue(AllowOrDeny.ALLOW); }

    public static GeckoResult<AllowOrDeny> deny() { return fromValue(AllowOrDeny.DENY); }

    public void complete(T value) { finish(value, null); }

    public void completeExceptionally(Throwable failure) { finish(null, failure); }

    /** Runs the listener with the value once there is one; a failed result skips it. */
    public GeckoResult<Void> accept(Consumer<T> listener) {
        GeckoResult<Void> next = new GeckoResult<>();
        Runnable run = () -> {
            if (failure == null) listener.accept(value);
            next.finish(null, failure);
        };
        synchronized (this) {
            if (!done) {
                listeners.add(run);
                return next;
            }
        }
        // The real GeckoResult posts listeners to the Looper of the thread that made it, so they
        // never run inside accept or complete; here they run at once on the calling thread.
        run.run();
        return next;
    }

    public synchronized T poll() throws Throwable {
        if (!done) throw new IllegalStateException("Not completed");
        if (failure != null) throw failure;
        return value;
    }

    private void finish(T result, Throwable error) {
        List<Runnable> waiting;
        synchronized (this) {
            if (done) throw new IllegalStateException("Already completed");
            done = true;
            value = result;
            failure = error;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : waiting) listener.run();
    }
}

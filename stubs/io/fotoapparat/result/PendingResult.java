// Stand-in for io.fotoapparat.result.PendingResult (Fotoapparat camera library, not served): a
// value worked out on a background thread. await() blocks for it (and throws what the work threw);
// whenDone(..) hands it, or null on failure, to the listener on the main thread.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PendingResult<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FotoapparatResult");
        t.setDaemon(true);
        return t;
    });

    private final Future<T> future;

    PendingResult(Callable<T> work) {
        future = EXECUTOR.submit(work);
    }

    public T await() {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public void whenDone(final WhenDoneListener<T> listener) {
        EXECUTOR.execute(() -> {
            T value;
            try {
                value = await();
            } catch (RuntimeException | Error e) {
                value = null;
            }
            final T result = value;
            new Handler(Looper.getMainLooper()).post(() -> listener.whenDone(result));
        });
    }
}

/*
 * Own helper of the ML Kit stand-ins in stubs/; it stands in for no library class. Runs a recogniser's
 * work on a pool of daemon threads and hands the result back as a real
 * com.google.android.gms.tasks.Task (play-services-tasks), whose listeners run on the main thread.
 */
package standin.vision;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Background {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread t = new Thread(runnable, "vision-standin");
        t.setDaemon(true);
        return t;
    });

    private Background() {
    }

    public static <T> Task<T> run(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        POOL.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Throwable e) {
                source.setException(e instanceof Exception ? (Exception) e : new RuntimeException(e));
            }
        });
        return source.getTask();
    }
}

// Stand-in for com.google.android.gms.tasks.Tasks (Play services Tasks API): makes finished tasks
// and waits for them. The stand-ins' tasks are finished when made, so await never blocks.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        if (!task.isSuccessful()) throw new ExecutionException(task.exception);
        return task.result;
    }
}

package com.brivelor.sync.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The example host's threads. An app calls the library's blocking methods from a worker thread
 * while its main thread runs the looper that delivers service connections and broadcasts; under
 * Robolectric the main looper only runs when it is idled, so the host idles it, with the clock,
 * until the worker is done.
 */
public final class Host {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Host() {
    }

    /** Runs work on the worker thread and returns its result, keeping the main looper going. */
    public static <T> T call(Callable<T> work, long timeoutSeconds) throws Exception {
        Future<T> future = worker.submit(work);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (!future.isDone()) {
            if (System.nanoTime() > deadline) {
                future.cancel(true);
                throw new TimeoutException("host work did not finish in " + timeoutSeconds + " s");
            }
            idle(10);
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    /** Runs the main looper's due messages, moving its clock on by millis and waiting as long. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Keeps the main looper going for a while, e.g. for broadcasts sent from other threads. */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 10) {
            idle(10);
        }
    }

    /** Binds a service as an app does and waits, keeping the main looper going, for its binder. */
    public static IBinder bind(Context context, Intent intent) {
        final AtomicReference<IBinder> binder = new AtomicReference<IBinder>();
        context.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        for (int i = 0; i < 1000 && binder.get() == null; i++) {
            idle(10);
        }
        return binder.get();
    }

    /** Records the broadcasts with the given actions that reach the app. */
    public static List<Intent> record(Context context, String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                synchronized (received) {
                    received.add(intent);
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }
}

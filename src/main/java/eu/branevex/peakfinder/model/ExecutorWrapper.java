/*
 * Wraps an ExecutorService and forwards each ExecutorService method to it unchanged, adding
 * submitWithResult, which submits a BaseRequest and returns a CancellableFuture that pairs the
 * request with its Future. Static factories wrap a new cached or single-thread pool, and
 * getInstance hands out one lazily created cached pool shared across callers. Shutting a wrapper
 * down shuts down the pool it wraps.
 */
package eu.branevex.peakfinder.model;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import eu.branevex.peakfinder.api.CancellableFuture;
import eu.branevex.peakfinder.request.BaseRequest;

public class ExecutorWrapper implements ExecutorService {
    /**
     * The pool that does all the work; every override below delegates straight to it.
     */
    private final ExecutorService executor;
    
    public ExecutorWrapper(ExecutorService executorService) {
        this.executor = executorService;
    }
    
    /**
     * Cached pool: threads are created as needed and idle ones reused, so submissions do not queue
     * behind each other.
     */
    public static ExecutorWrapper newCachedPool() {
        return new ExecutorWrapper(Executors.newCachedThreadPool());
    }
    
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    public static ExecutorWrapper newSingleThreadPool() {
        return new ExecutorWrapper(Executors.newSingleThreadExecutor());
    }

    /**
     * Guarded by the synchronized getInstance; because only null is checked, a shared instance
     * that has been shut down is still returned afterwards.
     */
    private static ExecutorWrapper sharedInstance;

    /**
     * One cached pool shared by every caller; it is created on first use and never shut down.
     */
    public static synchronized ExecutorWrapper getInstance() {
        if (sharedInstance == null)
            sharedInstance = newCachedPool();
        return sharedInstance;
    }
    
    @Override
    public boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.executor.awaitTermination(timeout, timeUnit);
    }
    
    /**
     * Submits the request itself to the wrapped pool and wraps the resulting Future together with
     * the request, so the caller holds both the task and its handle.
     */
    public <T> CancellableFuture<T> submitWithResult(BaseRequest<T> baseRequest) {
        return new CancellableFuture<>(baseRequest, this.executor.submit(baseRequest));
    }
    
    @Override
    public void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
    
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection) throws InterruptedException {
        return this.executor.invokeAll(collection);
    }
    
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.executor.invokeAll(collection, timeout, timeUnit);
    }
    
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> collection) throws InterruptedException, ExecutionException {
        return this.executor.invokeAny(collection);
    }
    
    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> collection, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.executor.invokeAny(collection, timeout, timeUnit);
    }
    
    @Override
    public boolean isShutdown() {
        return this.executor.isShutdown();
    }
    
    @Override
    public boolean isTerminated() {
        return this.executor.isTerminated();
    }
    
    @Override
    public void shutdown() {
        this.executor.shutdown();
    }
    
    @Override
    public List<Runnable> shutdownNow() {
        return this.executor.shutdownNow();
    }
    
    @Override
    public Future<?> submit(Runnable runnable) {
        return this.executor.submit(runnable);
    }
    
    @Override
    public <T> Future<T> submit(Runnable runnable, T t) {
        return this.executor.submit(runnable, t);
    }
    
    @Override
    public <T> Future<T> submit(Callable<T> callable) {
        return this.executor.submit(callable);
    }
}

/*
 * Wraps the Future of a running BaseRequest so that cancelling it also detaches the request's
 * callback; get, isDone and isCancelled pass straight through to the wrapped Future.
 */
package eu.branevex.peakfinder.api;

import eu.branevex.peakfinder.request.BaseRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancellableFuture<T> implements Future<Object> {

    private BaseRequest<T> result;
    private Future<?> delegate;

    public CancellableFuture(BaseRequest<T> result, Future<?> delegate) {
        this.result = result;
        this.delegate = delegate;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // setCallback(null) runs first, so the request loses its callback whether or not
        // delegate.cancel succeeds; the returned boolean reflects only the Future.
        result.setCallback(null);
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

}

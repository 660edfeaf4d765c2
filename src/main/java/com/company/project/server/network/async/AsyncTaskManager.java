/*
 * A single shared instance runs each request on a cached thread pool, turns its outcome into a
 * status code and hands it through a main-looper Handler to onSuccess or onFailure. Each request
 * captures the generation number current when it was made. cancelRequest raises that number and
 * cancels the pending futures, so any callback that reaches the main thread afterwards is dropped.
 * The futures list is used only by cancelRequest and is pruned of finished entries after each
 * submit.
 */
package com.company.project.server.network.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 异步请求管理：在工作线程调用 OnDataListener.doInBackground，结果回到主线程。
 * 状态码与 BaseActivity 中的一致。
 */
public class AsyncTaskManager {
    public static final int REQUEST_SUCCESS_CODE = 200;
    public static final int HTTP_ERROR_CODE = -200;
    public static final int HTTP_TIMEOUT_CODE = -300;
    public static final int HTTP_NULL_CODE = -400;
    public static final int REQUEST_ERROR_CODE = -999;

    /**
     * volatile so that the double-checked lock in getInstance never gives another thread a
     * half-built instance.
     */
    private static volatile AsyncTaskManager instance;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Future<?>> mTasks = new CopyOnWriteArrayList<>();
    /**
     * Raised by cancelRequest; a callback whose captured value differs from it is skipped.
     */
    private volatile int mGeneration;

    private AsyncTaskManager(Context context) {
    }

    /**
     * Only the first call creates the instance, using its application context; later calls return
     * that same instance and ignore the context they pass.
     */
    public static AsyncTaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AsyncTaskManager.class) {
                if (instance == null) {
                    instance = new AsyncTaskManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Same as request(null, requestCode, listener), so doInBackground receives a null parameter.
     */
    public void request(int requestCode, OnDataListener listener) {
        request(null, requestCode, listener);
    }

    public void request(int requestCode, boolean showLoading, OnDataListener listener) {
        request(null, requestCode, listener);
    }

    public void request(final String parameter, final int requestCode, final OnDataListener listener) {
        // Captured before submitting, so a cancelRequest that runs while the work is in flight
        // makes this result stale.
        final int generation = mGeneration;
        mTasks.add(mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                int state = REQUEST_SUCCESS_CODE;
                try {
                    // Runs on a pool thread, so code inside doInBackground must not touch views.
                    result = listener.doInBackground(requestCode, parameter);
                    if (result == null) {
                        // A null result counts as a failure: onFailure gets HTTP_NULL_CODE (-400)
                        // and null data.
                        state = HTTP_NULL_CODE;
                    }
                } catch (SocketTimeoutException e) {
                    state = HTTP_TIMEOUT_CODE;
                } catch (IOException e) {
                    state = HTTP_ERROR_CODE;
                } catch (Exception e) {
                    e.printStackTrace();
                    state = REQUEST_ERROR_CODE;
                }
                final Object data = result;
                final int code = state;
                // Posted to the main looper, so onSuccess and onFailure run on the UI thread in
                // the order the workers finish, not in the order the requests were made.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread at delivery time, so a task that finished
                        // before cancelRequest but whose post had not yet run is dropped as well.
                        if (generation != mGeneration) {
                            return;
                        }
                        if (code == REQUEST_SUCCESS_CODE) {
                            listener.onSuccess(requestCode, data);
                        } else {
                            listener.onFailure(requestCode, code, data);
                        }
                    }
                });
            }
        }));
        // CopyOnWriteArrayList iterates over a snapshot, so removing from the list inside this
        // loop cannot throw ConcurrentModificationException. The loop drops every finished future,
        // which may include the one just added.
        for (Iterator<Future<?>> it = mTasks.iterator(); it.hasNext(); ) {
            Future<?> task = it.next();
            if (task.isDone()) {
                mTasks.remove(task);
            }
        }
    }

    /**
     * 取消所有未完成的请求，被取消的请求不再回调
     */
    public void cancelRequest() {
        // Raised before cancelling, so the generation check also rejects results from tasks that
        // finish or still post after being interrupted.
        mGeneration++;
        for (Future<?> task : mTasks) {
            // cancel(true) interrupts a running task; whether doInBackground stops depends on how
            // it reacts to the interrupt, and any result it still posts is ignored.
            task.cancel(true);
        }
        mTasks.clear();
    }
}

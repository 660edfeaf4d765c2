/*
 * Drives AsyncTaskManager with a Recorder listener that logs each callback it gets and the thread
 * it ran on. run() sends one request and then pumps Robolectric's main looper until an answer
 * lands. The tests check three things: where the work and the answer run on success, the state
 * code each kind of failure gets, and that a request cancelled while its work is still running
 * gives no callback.
 */
package com.company.project.server;

import android.os.Looper;

import com.company.project.server.network.async.AsyncTaskManager;
import com.company.project.server.network.async.OnDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request path every screen's request(...) takes: work off the main thread, answer on it. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskManagerTest {

    /** Records each callback as "code:state:result" and the thread it came on. */
    static class Recorder implements OnDataListener {
        final Object result;
        final Exception error;
        final List<String> calls = new ArrayList<>();
        /**
         * Written on the background thread and read by the test thread, so it is volatile for the
         * write to be seen. answerThread needs no volatile: idle() runs posted callbacks on the
         * calling test thread, which Robolectric makes the main looper's thread.
         */
        volatile Thread workThread;
        Thread answerThread;

        Recorder(Object result, Exception error) {
            this.result = result;
            this.error = error;
        }

        @Override
        public Object doInBackground(int requestCode, String parameter) throws Exception {
            workThread = Thread.currentThread();
            if (error != null) {
                throw error;
            }
            // With result "data" and parameter "p" this returns "data/p". A null result returns
            // null, which the failure test expects to be answered as state -400.
            return result == null ? null : result + "/" + parameter;
        }

        @Override
        public void onSuccess(int requestCode, Object result) {
            answerThread = Thread.currentThread();
            calls.add(requestCode + ":200:" + result);
        }

        @Override
        public void onFailure(int requestCode, int state, Object result) {
            answerThread = Thread.currentThread();
            calls.add(requestCode + ":" + state + ":" + result);
        }
    }

    private static void waitForAnswer(Recorder recorder) throws InterruptedException {
        // Waits at most 200 passes of 10 ms, about 2 s. Each pass idles the main looper so that an
        // answer posted from the work thread can run. It stops as soon as one callback is logged.
        // If no answer comes, it returns quietly and the caller's assertion fails on an empty
        // list.
        for (int i = 0; i < 200 && recorder.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Recorder run(Object result, Exception error) throws InterruptedException {
        Recorder recorder = new Recorder(result, error);
        // Parameter "p" and request code 7 are why a success is logged as "7:200:data/p".
        AsyncTaskManager.getInstance(RuntimeEnvironment.getApplication()).request("p", 7, recorder);
        waitForAnswer(recorder);
        return recorder;
    }

    @Test
    public void successRunsOffTheMainThreadAndAnswersOnIt() throws Exception {
        Recorder recorder = run("data", null);
        assertEquals("[7:200:data/p]", recorder.calls.toString());
        // The test itself runs on the main looper's thread, so a different workThread shows the
        // work was handed off.
        assertTrue(recorder.workThread != Looper.getMainLooper().getThread());
        assertEquals(Looper.getMainLooper().getThread(), recorder.answerThread);
    }

    @Test
    public void failuresCarryTheStateCodesBaseActivityHandles() throws Exception {
        // Each row starts a fresh request. A null result gives -400, a timeout -300, another
        // IOException -200, and any other exception -999. SocketTimeoutException is itself an
        // IOException, so the -300 and -200 rows together require the timeout to be told apart
        // from other I/O errors.
        assertEquals("[7:-400:null]", run(null, null).calls.toString());
        assertEquals("[7:-300:null]", run(null, new SocketTimeoutException()).calls.toString());
        assertEquals("[7:-200:null]", run(null, new IOException("refused")).calls.toString());
        assertEquals("[7:-999:null]", run(null, new IllegalStateException("bad json")).calls.toString());
    }

    @Test
    public void cancelledRequestNeverAnswers() throws Exception {
        final Object gate = new Object();
        // The work blocks on gate for up to 2 s, and nothing notifies it. That keeps
        // doInBackground running when cancelRequest() is called, so the cancel always lands before
        // the work returns.
        Recorder recorder = new Recorder("late", null) {
            @Override
            public Object doInBackground(int requestCode, String parameter) throws Exception {
                synchronized (gate) {
                    gate.wait(2000);
                }
                return super.doInBackground(requestCode, parameter);
            }
        };
        AsyncTaskManager manager = AsyncTaskManager.getInstance(RuntimeEnvironment.getApplication());
        manager.request(3, recorder);
        manager.cancelRequest();
        // The pause and one idle let any callback already posted for the cancelled request run,
        // for example an onFailure. An empty list shows that none came.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.calls.isEmpty());
    }
}

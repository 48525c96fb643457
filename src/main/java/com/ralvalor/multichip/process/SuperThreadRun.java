/*
 * Runs the subclass's getRunResult once for all callers of getResult that arrive while a run is in
 * progress, and hands each of them the same value. Each caller queues a latch-backed callback and
 * then tries to start a run. Only the caller that sets runFunFlag submits the work to the shared
 * pool, blocks on it, and then drains the queue. Every other caller returns from runFun at once
 * and waits on its own latch.
 */
package com.ralvalor.multichip.process;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 功能描述: 单次执行优化，执行期间的调用等待并共享同一结果
 * </pre>
 */
public abstract class SuperThreadRun<T> {
    private static final String TAG = "ThreadRunTag";

    boolean runFunFlag = false;

    public static final ExecutorService service = Executors.newCachedThreadPool();

    protected abstract T getRunResult();

    /**
     * The callback is queued before runFun is called, so a run already in progress delivers to it
     * when it drains the queue. A one-element array carries the value out of the anonymous class.
     */
    public T getResult() {
        final CountDownLatch latch = new CountDownLatch(1);
        final Object result[] = new Object[1];
        final CallBack callBack = new CallBack() {
            @Override
            public void callBack(Object msg) {
                Log.e(TAG, "runFun callBack");
                result[0] = msg;
                latch.countDown();
            }
        };

        callBackList.add(callBack);

        Log.e(TAG, "runFun start.");
        runFun();
        try {
            // If the latch is not counted down within 10000 ms, or the wait is interrupted,
            // result[0] stays null and null is returned.
            latch.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.e(TAG, "runFun end.");

        return (T) result[0];
    }

    private static Object lockObject = new Object();

    private void runFun() {
        // The flag is checked and set under the static lock, so only one caller starts a run at a
        // time. The task clears the flag itself, so callers arriving after that start a new run.
        synchronized (lockObject) {
            if (runFunFlag) {
                Log.e(TAG, "runFun true return");
                return;
            }
            runFunFlag = true;
        }
        Future future = service.submit(new Callable<T>() {
            @Override
            public T call() {
                T result = null;
                try {
                    // An exception here is printed and the run yields null, which is still
                    // delivered to every queued callback.
                    result = getRunResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runFunFlag = false;
                Log.e(TAG, "runFun getResult ");
                return result;
            }
        });
        try {
            final T result = (T) future.get();
            while (true) {
                // Each queued callback is fired on the pool, counting down its caller's latch,
                // until the queue is empty.
                final CallBack callBack = callBackList.poll();
                if (callBack == null) {
                    return;
                } else {
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            callBack.callBack(result);
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    interface CallBack<T> {
        void callBack(T result);
    }

    private ConcurrentLinkedQueue<CallBack> callBackList = new ConcurrentLinkedQueue<>();

}

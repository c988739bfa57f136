// Stand-in for Capacitor: one call from a web page, with its options and its single answer.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch answered = new CountDownLatch(1);
    private JSObject result;
    private String errorMessage;

    /**
     * Only the options are given here; Capacitor's bridge builds each call with its message
     * handler and callback ids.
     */
    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void resolve(JSObject result) {
        answer(result, null);
    }

    public void reject(String message) {
        answer(null, message);
    }

    /**
     * The exception is ignored here; Capacitor's PluginCall logs it with the rejection.
     */
    public void reject(String message, Exception error) {
        answer(null, message);
    }

    /** Only the first answer counts, as a web page's promise settles once. */
    private synchronized void answer(JSObject result, String errorMessage) {
        if (answered.getCount() > 0) {
            this.result = result;
            this.errorMessage = errorMessage;
            answered.countDown();
        }
    }

    /** Waits for the answer; false when none came in time. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return answered.await(timeout, unit);
    }

    /** The resolved object, or null when the call was rejected or is unanswered. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The rejection message, or null when the call was resolved or is unanswered. */
    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}

// Stand-in for React Native's bridge (com.facebook.react): see Arguments.
package com.facebook.react.bridge;

/**
 * The host's Promise: it settles once, calling resolve with the value or reject with the code and
 * the message; a later settle is ignored.
 */
public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (resolve != null) resolve.invoke(value);
        settled();
    }

    @Override
    public void reject(String code, String message) {
        if (reject != null) reject.invoke(code, message);
        settled();
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }

    private void settled() {
        resolve = null;
        reject = null;
    }
}

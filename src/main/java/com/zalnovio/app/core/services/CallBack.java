package com.zalnovio.app.core.services;

/** The answer of an asynchronous request. */
public interface CallBack<T> {

    void success(T data);

    void fail(String reason);
}

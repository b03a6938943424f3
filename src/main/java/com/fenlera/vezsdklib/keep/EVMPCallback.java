package com.fenlera.vezsdklib.keep;

/**
 * Single-method callback. getBody receives the result of type T.
 */
public interface EVMPCallback<T> {
    void getBody(T result);
}

package com.miraro.connected.utilities;

/**
 * Receives the result of an asynchronous task.
 */
public interface ResultCallback<T> {

	void onResult(T result);
}

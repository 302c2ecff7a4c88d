package com.cyritro.gattoip.util;

/**
 * Callback for one kind of {@link Event}.
 */
public interface GoIPListener<T extends Event>
{
	void onEvent(T e);
}

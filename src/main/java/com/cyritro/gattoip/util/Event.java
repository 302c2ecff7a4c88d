package com.cyritro.gattoip.util;

/**
 * Base class of everything handed to a {@link GoIPListener}.
 */
public abstract class Event
{
}

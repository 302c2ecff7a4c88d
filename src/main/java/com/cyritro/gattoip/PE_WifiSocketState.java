/*
 * Four socket connection states, visible only within this package.
 */
package com.cyritro.gattoip;

enum PE_WifiSocketState
{
    DISCONNECTED, CONNECTING, RECONNECTING, CONNECTED
}

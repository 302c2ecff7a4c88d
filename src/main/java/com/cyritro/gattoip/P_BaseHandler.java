/*
 * Posts tasks now or after a delay, cancels them, and reports the thread that runs them.
 */
package com.cyritro.gattoip;

interface P_BaseHandler
{

    void post(Runnable runnable);


    void postDelayed(Runnable runnable, long delay);


    void removeCallbacks(Runnable runnable);


    Thread getThread();
}

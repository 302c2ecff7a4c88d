/*
 * Remembers the outcome of a subclass's read/write check: verifyReadWrite runs the check and
 * stores the result, and isVerified returns false until then.
 */
package com.cyritro.gattoip.packet;

import com.cyritro.gattoip.GoIPDevice;

public abstract class P_ReadWriteRequest extends GoIPRequest
{
    private boolean mVerified = false;

    public final boolean verifyReadWrite(GoIPDevice device)
    {
        mVerified = doReadWriteVerification(device);
        return mVerified;
    }

    public final boolean isVerified()
    {
        return mVerified;
    }

    abstract boolean doReadWriteVerification(GoIPDevice device);
}

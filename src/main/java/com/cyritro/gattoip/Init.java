/*
 * A cancelled initialization transaction tells the transport it failed before the base end runs.
 */
package com.cyritro.gattoip;

public abstract class Init extends GoIPTransaction
{
	@Override
	void end(boolean cancelled)
	{
		if (cancelled)
		{
			m_transport.onInitTxnFailed();
		}
		
		super.end(cancelled);
	}
}

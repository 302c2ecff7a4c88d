package com.cyritro.gattoip;

import com.cyritro.gattoip.util.Event;
import com.cyritro.gattoip.util.GoIPListener;
import com.cyritro.gattoip.util.State;
import com.cyritro.gattoip.util.Utils_String;
import com.cyritro.sweetblue.annotations.Immutable;

/**
 * Provides callback for device state changed
 */
public interface DeviceStateListener extends GoIPListener
{
	/**
	 * Data relevant to a {@link DeviceStateListener#onEvent(StateEvent)} call.
	 */
	@Immutable
    class StateEvent extends State.ChangeEvent<GoIPDeviceState>
    {
        /**
         * enterMask, exitMask and newStateBits are GoIPDeviceState bit masks, one bit per ordinal.
         */
        private final GoIPDevice m_device;

		/**
		 * Friendly constructor
		 */
		StateEvent(GoIPDevice device, int enterMask, int exitMask, int newStateBits)
        {
            super(enterMask, exitMask, newStateBits);

            m_device = device;
        }

        /**
         * Reference to the {@link GoIPDevice}
         */
        public GoIPDevice device()
        {
            return m_device;
        }
        
        /**
         * The pairing ID of the device.
         * Same value as returned by calling {@link GoIPDevice#getPairingId()}
         */
        public String pairingId()
        {
        	// Reads the id from the device on each call, so a null device throws here.
        	return m_device.getPairingId();
        }

        @Override
        public String toString()
        {
            // Masks are decoded against GoIPDeviceState.VALUES(), so reordering that enum changes
            // what is printed.
            return Utils_String.toString
                    (
                            this.getClass(),
                            "device", device(),
                            "entered", Utils_String.toString(enterMask(), GoIPDeviceState.VALUES()),
                            "exited", Utils_String.toString(exitMask(), GoIPDeviceState.VALUES()),
                            "current", Utils_String.toString(newStateBits(), GoIPDeviceState.VALUES())
                    );
        }
    }

	/**
	 * Called when a {@link StateEvent} occurs.
	 */
	void onEvent(StateEvent e);

	/**
	 * The general Event overload hands the event on to {@link #onEvent(StateEvent)}.
	 */
	@Override
	default void onEvent(Event e)
	{
		onEvent((StateEvent) e);
	}
}

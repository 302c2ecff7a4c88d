package com.cyritro.gattoip;

/**
 * User-implementable interface for handling when a {@link GoIPDevice} is trying to
 * be reconnected via pairing ID but the pairing ID the phone encounters doesn't match
 * what's stored for this device on your end.
 */
public interface MismatchedPairingIdCallback
{
	/**
	 * Always disconnects and never reassigns, whatever the two pairing IDs are.
	 */
	public static final class DefaultMismatchedPairingIdCallback implements MismatchedPairingIdCallback
	{
		@Override
		public Please onMismatch(PairingIdEvent event)
		{
			return Please.DISCONNECT;
		}
	}
	
	/**
	 * Possible return values of {@link #onMismatch(PairingIdEvent)}.
	 */
	public static enum Please
	{
		/**
		 * Connection with device is terminated.
		 */
		DISCONNECT,

		/**
		 * Connection with device will be re-established and pairing ID for this device
		 * will be replaced with {@link PairingIdEvent#newPairingId()}.
		 */
		RE_ASSIGN_PAIRING_ID,

		/**
		 * Connection with device will be re-established, pairing ID for this device
		 * will be replaced with {@link PairingIdEvent#newPairingId()}, and {@link PairingIdEvent#oldPairingId()}
		 * will be deleted.
		 */
		RE_ASSIGN_AND_DELETE_OLD;
	}
	
	/**
	 * Contains data for {@link MismatchedPairingIdCallback#onMismatch(PairingIdEvent)}.
	 */
	public static class PairingIdEvent
	{
		private final GoIPDevice mDevice;
		private final String mNewPairingId;
		private final String mOldPairingId;
		
		/**
		 * The parameters come as old then new, the reverse of the field order, so swapping the
		 * arguments silently swaps the two IDs.
		 */
		PairingIdEvent(GoIPDevice device, String oldPairingId, String newPairingId)
		{
			mDevice = device;
			mNewPairingId = newPairingId;
			mOldPairingId = oldPairingId;
		}
		
		/**
		 * Returns the device with pairing ID mismatch.
		 */
		public final GoIPDevice device()
		{
			return mDevice;
		}
		
		/**
		 * Returns the new pairing ID for the device. If {@link MismatchedPairingIdCallback#onMismatch(PairingIdEvent)} returns
		 * {@link Please#RE_ASSIGN_PAIRING_ID} or {@link Please#RE_ASSIGN_AND_DELETE_OLD} then this is what the new pairing ID will be assigned.
		 */
		public final String newPairingId()
		{
			return mNewPairingId;
		}
		
		/**
		 * Returns the old pairing ID for the device i.e. the pairing ID that {@link #device()} has assigned locally.
		 */
		public final String oldPairingId()
		{
			return mOldPairingId;
		}
	}

	/**
	 * Invoked when the pairing ID of a device doesn't match the one stored for it.
	 *
	 * @param event - Contains data about the {@link PairingIdEvent}
	 *
	 * @return Upon this method exiting, the device will either disconnect, or continue connecting and sending
	 * packets to the device depending on what {@link Please} this method returns. {@link DefaultMismatchedPairingIdCallback} returns {@link Please#DISCONNECT}.
	 */
	Please onMismatch(PairingIdEvent event);
}

package com.cyritro.gattoip;

/**
 * Decides what to do with stored credentials for a {@link GoIPDevice}.
 */
public interface CredentialFilter
{
	/**
	 * Object returned by {@link CredentialFilter#onEvent(CredentialEvent)}
	 */
	public static final class Please
	{
		/**
		 * Only the three factories below create instances. "Use and delete" therefore cannot be
		 * expressed.
		 */
		private final boolean mUseCredentials;
		private final boolean mClearCredentials;
		
		private Please(boolean useCredentials, boolean clearCredentials)
		{
			mUseCredentials = useCredentials;
			mClearCredentials = clearCredentials;
		}
		
		/**
		 * Ignore the currently stored credentials and delete them.
		 */
		public static Please ignoreAndDeleteCurrent()
		{
			// Both flags are set independently; deleteCurrent does not depend on isUsingCurrent.
			return new Please(false, true);
		}

		/**
		 * Ignore the currently stored credentials without deleting them.
		 */
		public static Please ignoreCurrent()
		{
			return new Please(false, false);
		}
		
		/*
		 * Use the currently stored credentials that matched this device.
		 */
		public static Please useCurrent()
		{
			return new Please(true, false);
		}
		
		/**
		 * Whether we are deleting current credentials or not.
		 */
		boolean deleteCurrent()
		{
			return mClearCredentials;
		}
		
		/**
		 * Whether we are using the current credentials or not.
		 */
		boolean isUsingCurrent()
		{
			return mUseCredentials;
		}
	}
	
	/**
	 * Data relevant to a {@link CredentialFilter#onEvent(CredentialEvent)} call.
	 */
	static final class CredentialEvent
	{
        /**
         * Built only inside the package; hasCredentials reflects the value given at construction,
         * not a later lookup.
         */
        private final GoIPDevice m_device;
        private final boolean m_hasStoredCredentials;
        
        CredentialEvent(final GoIPDevice device, final boolean hasStoredCredentials)
        {
        	m_device = device;
        	m_hasStoredCredentials = hasStoredCredentials;
        }

        /**
         * Reference to the {@link GoIPDevice} instances for which authentication is needed.
         */
        public final GoIPDevice device()
        {
            return m_device;
        }

        /**
         * Returns whether credentials are stored for this target device.
         */
        public final boolean hasCredentials()
        {
            return m_hasStoredCredentials;
        }
	}
	
	/**
	 * Called to decide whether the stored credentials of a {@link GoIPDevice} are used,
	 * ignored, or ignored and deleted.
	 */
    Please onEvent(CredentialEvent e);
}

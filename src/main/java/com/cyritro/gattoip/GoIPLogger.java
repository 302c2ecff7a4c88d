/*
 * Routes log calls through the manager's config: every public method builds one message string and
 * passes it with a level to log_private, which reads the config on each call, so a change to
 * loggingEnabled or defaultLogger takes effect at once. Three overload sets build the message: a
 * plain string, String.format over the extra arguments, or P_GoIPUtils.string over several
 * strings.
 */
package com.cyritro.gattoip;

/**
 * Logger that forwards messages to the configured {@link ILogger} when logging is enabled.
 */
public final class GoIPLogger
{
	
	private GoIPManager m_mngr;
	
	public GoIPLogger(GoIPManager manager)
	{
		m_mngr = manager;
	}
	
	/**
	 * Does nothing when logging is off; ERROR and any unmatched level both go to logE.
	 */
	private void log_private(String tag, String message, LogType type)
	{
		if (m_mngr.getConfig().loggingEnabled)
		{
			switch (type)
			{
				case DEBUG:
					m_mngr.getConfig().defaultLogger.logD(tag, message);
					break;
				case INFO:
					m_mngr.getConfig().defaultLogger.logI(tag, message);
					break;
				case WARNING:
					m_mngr.getConfig().defaultLogger.logW(tag, message);
					break;
				case ERROR:
				default:
					m_mngr.getConfig().defaultLogger.logE(tag, message);
					break;
			}
		}
	}
	
	public final void d(String tag, String message)
	{
		log_private(tag, message, LogType.DEBUG);
	}
	
	public final void e(String tag, String message)
	{
		log_private(tag, message, LogType.ERROR);
	}
	
	public final void i(String tag, String message)
	{
		log_private(tag, message, LogType.INFO);
	}
	
	public final void w(String tag, String message)
	{
		log_private(tag, message, LogType.WARNING);
	}
	
	/**
	 * The format runs before log_private checks loggingEnabled, so its cost is paid, and a bad
	 * pattern throws, even when logging is off; the same holds for the other format overloads.
	 */
	public final void d(String tag, String message, Object... objects)
	{
		log_private(tag, String.format(message, objects), LogType.DEBUG);
	}
	
	public final void e(String tag, String message, Object... objects)
	{
		log_private(tag, String.format(message, objects), LogType.ERROR);
	}
	
	public final void i(String tag, String message, Object... objects)
	{
		log_private(tag, String.format(message, objects), LogType.INFO);
	}
	
	public final void w(String tag, String message, Object... objects)
	{
		log_private(tag, String.format(message, objects), LogType.WARNING);
	}
	
	public final void d(String tag, String... messages)
	{
		log_private(tag, com.cyritro.gattoip.P_GoIPUtils.string(messages), LogType.DEBUG);
	}
	
	public final void e(String tag, String... messages)
	{
		log_private(tag, com.cyritro.gattoip.P_GoIPUtils.string(messages), LogType.ERROR);
	}
	
	public final void i(String tag, String... messages)
	{
		log_private(tag, com.cyritro.gattoip.P_GoIPUtils.string(messages), LogType.INFO);
	}
	
	public final void w(String tag, String... messages)
	{
		log_private(tag, com.cyritro.gattoip.P_GoIPUtils.string(messages), LogType.WARNING);
	}
	
	/**
	 * An interface for you to implement if the default logger doesn't suit your needs.
	 */
	public static interface ILogger
	{
		/**
		 * Each method receives messages of one level; DefaultLogger in GoIPManagerConfig maps them
		 * to android.util.Log.
		 */
		void logD(String tag, String message);
		void logE(String tag, String message);
		void logI(String tag, String message);
		void logW(String tag, String message);
	}
	
	private enum LogType
	{
		ERROR,
		WARNING,
		DEBUG,
		INFO
	}
}

/*
 * Dispatcher whose mode is CURRENT, so EventBus delivers its events inline on the posting thread.
 */
package app.eventbus;

public final class CurrentMode extends Dispatcher
{
	@Override
	final Mode getMode()
	{
		return Mode.CURRENT;
	}
}

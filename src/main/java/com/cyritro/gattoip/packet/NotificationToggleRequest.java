/*
 * Registers or unregisters a notification type. The boolean picks the command type, and the
 * notification type is the only body value written.
 */
package com.cyritro.gattoip.packet;

public class NotificationToggleRequest extends CommandRequest
{
	private int mNotificationType;

	public NotificationToggleRequest(boolean toggleOn, int notificationType)
	{
		super(toggleOn ? CMD_TYPE_NOTIFICATION_REGISTER : CMD_TYPE_NOTIFICATION_UNREGISTER);

		mNotificationType = notificationType;
	}

	@Override
	/* package */ void addDataToPacket(final P_RequestPacker p)
	{
		p.write(mNotificationType);
	}

	@Override
	public RequestType getType()
	{
		return RequestType.CMD_NOTIFICATION_TOGGLE;
	}
}

package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.CommandListener;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.ReadListener;
import com.cyritro.gattoip.packet.ReadRequest;
import com.cyritro.gattoip.packet.ResponseListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Represents an accessory hosted by GoIP: a collection of service instances
 * hosted by a {@link GoIPDevice}.
 */
public class GoIPAccessory
{
	/**
	 * A thin wrapper: reset, reboot, send and read all go through m_device.
	 */
	private GoIPDevice m_device;
	private long m_aid;
	private Set<GoIPService> m_services;

	/**
	 * Constructor
	 *
	 * @param device The {@link GoIPDevice} that hosts the accessory/services
	 * @param aid    The accessory id
	 * @param services The list of {@link GoIPService} that belong to this accessory
	 */
	public GoIPAccessory(GoIPDevice device, long aid, Set<GoIPService> services)
	{
		m_device = device;
		m_aid = aid;
		// The set is stored as given, so later changes by the caller show up in getServices().
		m_services = services;
	}

	/**
	 * Accessory with no accessory id (-1) and no services pre-set.
	 */
	public GoIPAccessory(GoIPDevice device)
	{
		m_device = device;
		// -1 marks "no accessory id". Reads from this accessory send -1 as the aid.
		m_aid = -1;
		m_services = new HashSet<>(0);
	}

	/**
	 * @see GoIPDevice#factoryReset(CommandListener)
	 */
	public MethodResult factoryReset(CommandListener listener)
	{
		return m_device.factoryReset(listener);
	}

	/**
	 * @see GoIPDevice#factoryResetHard(CommandListener)
	 */
	public MethodResult factoryResetHard(CommandListener listener)
	{
		return m_device.factoryResetHard(listener);
	}

	/**
	 * The accessory id
	 *
	 * @return The accessory id
	 */
	public long getAid()
	{
		return m_aid;
	}

	/**
	 * @return The {@link GoIPDevice} that hosts this accessory
	 */
	public GoIPDevice getDevice()
	{
		return m_device;
	}

	/**
	 * @return {@link GoIPManager} instance used by the {@link GoIPDevice}
	 */
	public GoIPManager getManager()
	{
		return m_device.getManager();
	}

	/**
	 * @return The set of {@link GoIPService} that belong to this accessory
	 */
	public Set<GoIPService> getServices()
	{
		// Returns the stored set itself, so callers can alter the accessory's services.
		return m_services;
	}

	/**
	 * Sends a read request for the characteristic through the {@link GoIPDevice}.
	 *
	 * @param uuid       The UUID of the characteristic to read
	 * @param listener   The listener that can be notified when the characteristic returns data.
	 */
	public void read(UUID uuid, final ReadListener listener)
	{
		// The UUID is resolved to an instance id by the device, then read with this accessory's
		// aid.
		read(m_device.getCharIid(uuid), listener);
	}

	/**
	 * @see GoIPDevice#reboot(CommandListener)
	 */
	public MethodResult reboot(CommandListener listener)
	{
		return m_device.reboot(listener);
	}

	/**
	 * @see GoIPDevice#send(GoIPRequest, ResponseListener)
	 */
	public void send(final GoIPRequest packet, final ResponseListener listener)
	{
		m_device.send(packet, listener);
	}

	/**
	 * @see GoIPDevice#factoryReset()
	 */
	public MethodResult factoryReset()
	{
		return m_device.factoryReset();
	}

	/**
	 * @see GoIPDevice#factoryResetHard()
	 */
	public MethodResult factoryResetHard()
	{
		return m_device.factoryResetHard();
	}

	/**
	 * Sends a read request for the characteristic through the {@link GoIPDevice}.
	 *
	 * @param iid       The instance ID of the characteristic to read
	 * @param listener   The listener that can be notified when the characteristic returns data.
	 */
	public void read(long iid, final ReadListener listener)
	{
		// The request pairs this accessory's aid with the given iid; the aid is fixed at
		// construction.
		ReadRequest request = new ReadRequest(m_aid, iid);
		m_device.send(request, listener);
	}

	/**
	 * @see GoIPDevice#reboot()
	 */
	public MethodResult reboot()
	{
		return m_device.reboot();
	}

    /**
     * Sends a read request for the characteristic through the {@link GoIPDevice}.
     *
     * @param iid       The iid of the characteristic to read
     */
    public void read(long iid)
    {
        // Sends the request without a listener, so no result is delivered back.
        read(iid, null);
    }

}

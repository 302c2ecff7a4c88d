/*
 * Base for a unit of work run over one transport. init attaches the transport, start_internal
 * marks it running and calls the subclass's start, and the subclass sends requests through the
 * transport's queue until it calls succeed or fail. Both end calls drop the transport reference,
 * so methods that read m_transport afterwards throw NullPointerException. The notify overloads
 * write a boolean event value to a characteristic. They can look up its IID by service and
 * characteristic UUIDs and can default the accessory id to the device's, but they send only while
 * the transport state is CONNECTED.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.GoIPRequest;
import com.cyritro.gattoip.packet.ResponseListener;
import com.cyritro.gattoip.packet.WriteListener;
import com.cyritro.gattoip.packet.WriteRequest;

import java.util.UUID;

public abstract class GoIPTransaction
{

    /**
     * True from start_internal until end; read by isRunning.
     */
    private boolean m_running;
    /**
     * Set by init and cleared by deinit; every other method reads through it.
     */
    PA_GoIPTransport m_transport;

    /**
     * When the transport is not CONNECTED nothing is sent and the listener is never handed on.
     */
    public void disableNotify(long aid, UUID serviceUuid, UUID charUuid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(aid, serviceUuid, charUuid, false, listener);
        }
    }

    public void enableNotify(long aid, UUID serviceUuid, UUID charUuid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(aid, serviceUuid, charUuid, true, listener);
        }
    }

    private void enableNotification(long aid, UUID serviceUuid, UUID charUuid, boolean notify, WriteListener listener)
    {
        long chariid = m_transport.m_device.getCharIid(serviceUuid, charUuid);
        enableNotification(aid, chariid, notify, listener);
    }

    void deinit()
    {
        m_transport = null;
    }

    /**
     * Overloads without an aid use the device's own aid.
     */
    public void disableNotify(UUID serviceUUID, UUID charUUID, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(m_transport.m_device.getAid(), serviceUUID, charUUID, false, listener);
        }
    }

    public void enableNotify(UUID serviceUUID, UUID charUUID, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(m_transport.m_device.getAid(), serviceUUID, charUUID, true, listener);
        }
    }

    /**
     * Clears m_running first, calls onInitialized only on success, and then drops the transport.
     */
    void end(boolean failed)
    {
        m_running = false;

        if (!failed)
        {
            m_transport.onInitialized();
        }

        // Comes last because onInitialized is reached through m_transport, which deinit sets to
        // null.
        deinit();
    }

    public final void fail()
    {
        end(true);
    }

    public long getAid()
    {
        return m_transport.m_device.getAid();
    }

    /**
     * Checks every accessory whose aid matches, not just the first, and returns the first service
     * with the given type. Returns GoIPService.NULL rather than null when none matches.
     */
    public GoIPService getService(long aid, UUID serviceType)
    {
        for (GoIPAccessory accessory : m_transport.m_device.getDatabase())
        {
            if (accessory.getAid() == aid)
            {
                for (GoIPService service : accessory.getServices())
                {
                    if (service.getObjectType().equals(serviceType))
                    {
                        return service;
                    }
                }
            }
        }

        return GoIPService.NULL;
    }

    public GoIPTransportType getTransportType()
    {
        return m_transport.getTransportType();
    }

    void init(PA_GoIPTransport transport)
    {
        m_transport = transport;
    }

    boolean isRunning()
    {
        return m_running;
    }

    public abstract void start();

    /**
     * Every request from this transaction goes through the transport queue; the result is whatever
     * sendViaQueue returns.
     */
    public final MethodResult send(GoIPRequest request, ResponseListener listener)
    {
        return m_transport.sendViaQueue(request, listener);
    }

    /**
     * m_running is set before start, so isRunning is true during start, and a succeed or fail
     * called inside start resets it to false.
     */
    void start_internal()
    {
        m_running = true;
        start();
    }

    public final void succeed()
    {
        end(false);
    }

    /**
     * All notify overloads end here. For example, enableNotify(5, listener) while connected writes
     * true as the event value of characteristic 5 on the device's aid.
     */
    private void enableNotification(long aid, long chariid, boolean notify, WriteListener listener)
    {
        send(new WriteRequest(aid, chariid, GoIPPacket.VALUE_NAME_EVENT, GoIPPacket.VALUE_TYPE_BOOL, notify), listener);
    }

    public void disableNotify(long aid, long chariid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(aid, chariid, false, listener);
        }
    }

    public void enableNotify(long aid, long chariid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(aid, chariid, true, listener);
        }
    }

    /**
     * Same CONNECTED check as the other overloads; the aid comes from the device.
     */
    public void disableNotify(long chariid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(m_transport.m_device.getAid(), chariid, false, listener);
        }
    }

    public void enableNotify(long chariid, WriteListener listener)
    {
        if (m_transport.m_transportStateManager.is(GoIPDeviceState.CONNECTED))
        {
            enableNotification(m_transport.m_device.getAid(), chariid, true, listener);
        }
    }

}

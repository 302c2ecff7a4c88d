/*
 * Drives an over-the-air firmware update on one device as a chain of asynchronous requests, where
 * each response handler sends the next request: download start, data chunks one at a time, then
 * download end. commitFirmware sends the commit and, for external firmware, follows status
 * notifications; where the firmware must be applied, the device is marked APPLYING and
 * disconnected. onUpdate is expected to be called repeatedly with the current time; it reconnects
 * once the reboot wait has passed and polls OTA status, which onReconnected starts when
 * notifications can't be turned back on. The fields are shared by all these callbacks, and reset
 * clears them and removes the OTA device states, through errorOut on failure or postFinished on
 * success.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.packet.GoIPPacket;
import com.cyritro.gattoip.packet.NotificationToggleListener;
import com.cyritro.gattoip.packet.NotificationToggleRequest;
import com.cyritro.gattoip.packet.NotificationToggleResponse;
import com.cyritro.gattoip.packet.OtaCommitListener;
import com.cyritro.gattoip.packet.OtaCommitRequest;
import com.cyritro.gattoip.packet.OtaCommitResponse;
import com.cyritro.gattoip.packet.OtaDownloadDataListener;
import com.cyritro.gattoip.packet.OtaDownloadDataRequest;
import com.cyritro.gattoip.packet.OtaDownloadDataResponse;
import com.cyritro.gattoip.packet.OtaDownloadEndListener;
import com.cyritro.gattoip.packet.OtaDownloadEndRequest;
import com.cyritro.gattoip.packet.OtaDownloadEndResponse;
import com.cyritro.gattoip.packet.OtaDownloadStartListener;
import com.cyritro.gattoip.packet.OtaDownloadStartRequest;
import com.cyritro.gattoip.packet.OtaDownloadStartResponse;
import com.cyritro.gattoip.packet.OtaGetStatusListener;
import com.cyritro.gattoip.packet.OtaGetStatusRequest;
import com.cyritro.gattoip.packet.OtaGetStatusResponse;
import com.cyritro.gattoip.util.Interval;
import com.cyritro.gattoip.util.OtaStep;

final class P_FirmwareManager
{


    private final GoIPDevice mDevice;
    private FirmwareListener mListener;
    private P_ByteBuffer m_buffer;
    /**
     * Byte position of the next chunk to send; it grows by the configured chunk size after each
     * send, so it can end up past m_totalSize.
     */
    private int m_offset;
    private long m_totalSize;
    /**
     * Time from which the reboot wait is measured; -1 means no wait is running. After a failed
     * reconnect it is set into the future, which adds the reconnect pause to the next wait.
     */
    private long mWaitStartTime = -1;

    private FirmwareType mFirmwareType;
    private Interval mRebootWaitTime;
    /**
     * Set while a reconnect is in flight so that onUpdate doesn't start a second one; a failed
     * attempt clears it to allow a retry.
     */
    private boolean mAttemptingReconnectAfterUpdate;
    private int mCurrentReconnectRetries = 0;
    /**
     * While mOtaPollStart is not -1, onUpdate polls status; mLastOtaPoll is the time of the last
     * poll, and -1 means the next tick only records a baseline.
     */
    private long mOtaPollStart = -1;
    private long mLastOtaPoll = -1;
    private OtaStep mCurrentStep = OtaStep.IDLEING;


    P_FirmwareManager(GoIPDevice device)
    {
        mDevice = device;
    }


    /**
     * Applies all given states in one change through the device's state manager; an empty call
     * does nothing.
     */
    private void addStates(GoIPDeviceState... states)
    {
        if (states != null && states.length > 0)
        {
            mDevice.stateManager().startChange().addAll(states).complete(mDevice);
        }
    }


    /**
     * The pushed listeners sit on the device's listener stacks, and both handlers pop both, so the
     * device's earlier listeners come back whichever outcome fires.
     */
    private void doReconnectAfterApplying()
    {
        mDevice.pushStateListener(new DeviceStateListener()
        {
            @Override
            public void onEvent(StateEvent e)
            {
                handleReconnectAttemptSuccess(e);
            }
        });
        mDevice.pushConnectionFailListener(new ConnectionFailListener()
        {
            @Override
            public void onEvent(ConnectionFailEvent e)
            {
                handleReconnectAttemptFail(e);
            }
        });
        mDevice.connect(mDevice.getStateListener(), mDevice.getConnectionFailListener());
    }


    /**
     * reset runs before the listener is called, so onError sees a cleared manager. Unlike
     * postFinished, the listener is called on the current thread.
     */
    private void errorOut(GoIPPacket.Error error)
    {
        reset();
        if (error == null)
            error = GoIPPacket.Error.OTA_GENERIC_FAILURE;
        if (mListener != null)
            mListener.onError(error);
    }


    private void handleReconnectAttemptFail(ConnectionFailListener.ConnectionFailEvent e)
    {
        mDevice.popStateListener();
        mDevice.popConnectionFailListener();
        // The count is compared before it is incremented, so with firmwareReconnectRetries = 2 the
        // third failed attempt reports the error: 0 and 1 pass, 2 >= 2 fails.
        if (mCurrentReconnectRetries++ >= mDevice.getManager().getConfig().firmwareReconnectRetries)
        {
            GoIPPacket.Error err = e.error();
            if (err == null)
                err = GoIPPacket.Error.OTA_CONNECT_FAILED;
            errorOut(err);
        }
        else
        {
            // Clearing the flag lets onUpdate try again once time reaches mWaitStartTime plus the
            // reboot wait, that is, the pause plus the reboot wait after this failure.
            long waitTime = mDevice.getManager().getConfig().firmwareReconnectPause.millis();
            mWaitStartTime = mDevice.getManager().currentTime() + waitTime;
            mAttemptingReconnectAfterUpdate = false;
        }

    }


    private void handleReconnectAttemptSuccess(DeviceStateListener.StateEvent e)
    {
        // Other state events are ignored and the pushed listeners stay in place, so success waits
        // for the device to reach INITIALIZED rather than just connect.
        if (e.didEnter(GoIPDeviceState.INITIALIZED))
        {
            mDevice.popStateListener();
            mDevice.popConnectionFailListener();
            postFinished();
        }
    }


    /**
     * State is reset at once, but the listener is called later on the main thread through the
     * manager, and mListener is read only when that runnable runs.
     */
    private void postFinished()
    {
        reset();
        mDevice.getManager().postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null)
                {
                    mListener.onFinished();
                }
            }
        });
    }


    private void removeStates(GoIPDeviceState... states)
    {
        if (states != null && states.length > 0)
        {
            mDevice.stateManager().startChange().removeAll(states).complete(mDevice);
        }
    }


    /**
     * bytes must be non-null, since its length is read here; the type byte is 1 or 2, as chosen by
     * the two public entry points.
     */
    private void startFirmwareProcess(byte type, byte[] bytes, byte option1, byte option2, byte option3, FirmwareListener listener)
    {
        mListener = listener;
        m_offset = 0;
        m_buffer = new P_ByteBuffer(bytes);
        m_totalSize = bytes.length;

        addStates(GoIPDeviceState.DOWNLOADING_OTA);
        mCurrentStep = OtaStep.DOWNLOADING;


        mDevice.setOtaStatusListener(new P_OtaStatusListener()
        {

            @Override
            public void onStatusUpdate(OtaStatus status)
            {
                if (mListener != null)
                    mListener.onProgress(status.getOtaStep(), (int) status.getOtaPercentage());
            }
        });

        OtaDownloadStartRequest start = new OtaDownloadStartRequest(type, bytes.length, option1, option2, option3);
        mDevice.send(start, new OtaDownloadStartListener()
        {
            @Override
            public void onEvent(OtaDownloadStartResponse e)
            {
                if (e.wasSuccess())
                {
                    writeNextChunk();
                }
                else
                {
                    errorOut(e.getError());
                }
            }
        });
    }


    /**
     * A new chunk is sent only after the previous one is acknowledged, so one data request is in
     * flight at a time. With 1000 bytes and a chunk size of 256, chunks go at offsets 0, 256, 512
     * and 768; then the offset is 1024 >= 1000 and the end request is sent.
     */
    private void writeNextChunk()
    {
        if (m_offset < m_totalSize)
        {
            // The chunk size is read again on each call, so a configuration change during a
            // transfer affects the chunks after it.
            int chunkSize = mDevice.getManager().getConfig().firmwareChunkSize;
            OtaDownloadDataRequest data = new OtaDownloadDataRequest(m_offset, m_buffer.subData(m_offset, chunkSize));
            m_offset += chunkSize;
            mDevice.send(data, new OtaDownloadDataListener()
            {
                @Override
                public void onEvent(OtaDownloadDataResponse e)
                {
                    if (e.wasSuccess())
                    {
                        writeNextChunk();
                    }
                    else
                    {
                        errorOut(e.getError());
                    }
                }
            });
        }
        else
        {
            OtaDownloadEndRequest end = new OtaDownloadEndRequest();
            mDevice.send(end, new OtaDownloadEndListener()
            {
                @Override
                public void onEvent(OtaDownloadEndResponse e)
                {
                    if (e.wasSuccess())
                    {
                        // The listener is called directly rather than through postFinished, so no
                        // reset happens here; the buffer and the other fields stay until the next
                        // reset or start.
                        mDevice.stateManager().remove(GoIPDeviceState.DOWNLOADING_OTA);
                        mDevice.clearOtaStatusListener();
                        if (mListener != null)
                            mListener.onFinished();
                    }
                    else
                    {
                        errorOut(e.getError());
                    }
                }
            });
        }
    }


    public final void commitFirmware(final FirmwareListener listener, FirmwareType type, Interval rebootWait)
    {
        mRebootWaitTime = rebootWait;
        mFirmwareType = type;
        mWaitStartTime = -1;
        mListener = listener;

        OtaCommitRequest commit = new OtaCommitRequest();
        if (type.isExternal())
        {
            mDevice.setOtaStatusListener(new P_OtaStatusListener()
            {

                // Status updates can repeat VERIFYING at 100%, and this flag makes the finish or
                // apply step run only once per commit.
                boolean hasFinished = false;

                @Override
                public void onStatusUpdate(OtaStatus status)
                {
                    mCurrentStep = status.getOtaStep();
                    if (listener != null)
                    {
                        listener.onProgress(mCurrentStep, (int) status.getOtaPercentage());
                        if (!hasFinished && mCurrentStep == OtaStep.VERIFYING && status.getOtaPercentage() == 100)
                        {
                            hasFinished = true;
                            if (mFirmwareType == FirmwareType.EXTERNAL)
                                postFinished();
                            else if (mFirmwareType == FirmwareType.EXTERNAL_AND_APPLY)
                            {
                                mCurrentStep = OtaStep.APPLYING;
                                addStates(GoIPDeviceState.APPLYING_OTA);
                                // Starts the reboot wait that onUpdate measures before it
                                // reconnects; the disconnect lets the device reboot into the new
                                // image.
                                mWaitStartTime = System.currentTimeMillis();
                                listener.onProgress(mCurrentStep, 0);
                                mDevice.disconnect();
                            }
                        }
                    }
                }
            });
        }
        mDevice.send(commit, new OtaCommitListener()
        {
            @Override
            public void onEvent(OtaCommitResponse e)
            {
                if (e.wasSuccess())
                {
                    // A null type means reset ran before this response arrived, for example
                    // through errorOut, so the response is ignored.
                    if (mFirmwareType == null)
                        return;
                    mWaitStartTime = System.currentTimeMillis();
                    // Non-external firmware is applied straight after the commit. External
                    // firmware stays in COMMITTING, and the status listener set above decides when
                    // it is finished.
                    if (!mFirmwareType.isExternal())
                    {
                        mCurrentStep = OtaStep.APPLYING;
                        addStates(GoIPDeviceState.APPLYING_OTA);
                        if (listener != null)
                            listener.onProgress(mCurrentStep, 0);
                        mDevice.disconnect();
                    }
                    else
                        addStates(GoIPDeviceState.COMMITTING_OTA);
                }
                else
                {
                    errorOut(e.getError());
                }
            }
        });
    }


    /**
     * INTERNAL finishes only if the reconnect happens during APPLYING. The external types
     * re-enable OTA status notifications unless a download is still running, and they fall back to
     * polling in onUpdate when the feature is absent or the toggle request fails.
     */
    final void onReconnected()
    {
        if (mFirmwareType != null)
        {
            switch (mFirmwareType)
            {
                case INTERNAL:
                    if (mCurrentStep == OtaStep.APPLYING)
                        postFinished();
                    break;

                case EXTERNAL_AND_APPLY:
                case EXTERNAL:
                    if (mCurrentStep != OtaStep.DOWNLOADING)
                    {
                        if (mDevice.checkOptionalFeature(GoIPDevice.OptionalFeature.NotificationToggleRequest))
                        {
                            NotificationToggleRequest toggle = new NotificationToggleRequest(true, GoIPPacket.NOTIFY_TYPE_OTA_STATUS);
                            mDevice.send(toggle, new NotificationToggleListener()
                            {
                                @Override
                                public void onEvent(NotificationToggleResponse e)
                                {
                                    if (!e.wasSuccess())
                                    {
                                        mOtaPollStart = System.currentTimeMillis();
                                        mLastOtaPoll = -1;
                                    }
                                }
                            });
                        }
                        else
                        {
                            mOtaPollStart = System.currentTimeMillis();
                            mLastOtaPoll = -1;
                        }
                    }
            }
        }
    }


    final void onUpdate(long time)
    {
        // The reconnect starts only while applying, with an enabled reboot wait, and with no
        // reconnect already in flight. With a 10000 ms wait started at t = 1000, the first tick at
        // t >= 11000 reconnects.
        if (Interval.isEnabled(mRebootWaitTime) && mWaitStartTime != -1 && mCurrentStep == OtaStep.APPLYING && !mAttemptingReconnectAfterUpdate)
        {
            if ((time - mWaitStartTime) >= mRebootWaitTime.millis())
            {
                mAttemptingReconnectAfterUpdate = true;
                doReconnectAfterApplying();
            }
        }

        if (mOtaPollStart != -1)
        {
            // The first tick only records a baseline, so the first status request goes out one
            // full otaPollInterval after polling starts.
            if (mLastOtaPoll == -1)
                mLastOtaPoll = time;
            if ((time - mLastOtaPoll) >= mDevice.getManager().getConfig().otaPollInterval.millis())
            {
                mLastOtaPoll = time;
                OtaGetStatusRequest req = new OtaGetStatusRequest();
                mDevice.send(req, new OtaGetStatusListener()
                {
                    @Override
                    public void onEvent(OtaGetStatusResponse e)
                    {
                        // Failed poll responses are ignored and polling goes on until success,
                        // failure or the timeout. Success and failure states end polling through
                        // postFinished or errorOut, since reset sets mOtaPollStart back to -1.
                        if (e.wasSuccess())
                        {
                            OtaStep step = OtaStep.fromBit((int) e.getOtaStep());
                            GoIPPacket.OtaState state = e.getOtaStateEnum();
                            switch (state)
                            {
                                case DOWNLOADING:
                                case COMMITTING:
                                    mCurrentStep = step;
                                    int percentage = (int) e.getOtaPercentage();
                                    if (mListener != null)
                                        mListener.onProgress(mCurrentStep, percentage);
                                    if (percentage == 100)
                                    {
                                        if (step == OtaStep.VERIFYING)
                                            postFinished();
                                    }
                                    break;

                                case COMMIT_SUCCESS:
                                case DOWNLOAD_SUCCESS:
                                    postFinished();
                                    break;

                                case COMMIT_FAILED:
                                case DOWNLOAD_FAILED:
                                    errorOut(GoIPPacket.Error.OTA_GENERIC_FAILURE);
                                    break;
                            }
                        }
                    }
                });
            }
            else
            {
                // The timeout is checked only on ticks that send no request, and it counts from
                // when polling began, not from the last response, so progress reports don't extend
                // it.
                if ((time - mOtaPollStart) >= mDevice.getManager().getConfig().otaPollingTimeout.millis())
                {
                    errorOut(GoIPPacket.Error.OTA_POLLING_TIMEOUT);
                }
            }
        }
    }


    /**
     * mListener, mCurrentStep and the firmware buffer are left as they are; only the wait, retry
     * and polling state and the OTA device states are cleared.
     */
    void reset()
    {
        mAttemptingReconnectAfterUpdate = false;
        mCurrentReconnectRetries = 0;
        mFirmwareType = null;
        mWaitStartTime = -1;
        mOtaPollStart = -1;
        mLastOtaPoll = -1;
        mRebootWaitTime = Interval.DISABLED;
        removeStates(GoIPDeviceState.PERFORMING_OTA, GoIPDeviceState.DOWNLOADING_OTA, GoIPDeviceState.COMMITTING_OTA, GoIPDeviceState.APPLYING_OTA);
        mDevice.clearOtaStatusListener();
    }


    public final void updateExternalFirmware(byte[] bytes, byte option1, byte option2, byte option3, FirmwareListener listener)
    {
        // Type code 2 goes into the download-start request for external firmware; the internal
        // path sends 1.
        startFirmwareProcess((byte) 2, bytes, option1, option2, option3, listener);
    }


    public final void updateInternalFirmware(byte[] bytes, byte option1, byte option2, byte option3, FirmwareListener listener)
    {
        startFirmwareProcess((byte) 1, bytes, option1, option2, option3, listener);
    }


}

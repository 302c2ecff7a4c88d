/*
 * Mutable holder for one over-the-air update status, filled through setters and read back through
 * matching getters, with no validation or cross-field checks. Every field keeps its Java default
 * (0, false or null) until its setter runs, so a reader can't tell an unset value from a real
 * zero. The step is the only field converted on the way in: setOtaStep takes a long and stores an
 * OtaStep looked up from it, while getOtaStep returns that enum.
 */
package com.cyritro.gattoip;

import com.cyritro.gattoip.util.OtaOperation;
import com.cyritro.gattoip.util.OtaSource;
import com.cyritro.gattoip.util.OtaStep;

public class OtaStatus
{

    private long mOtaExternalVersion;

    /**
     * Set only through setOtaImageComplete; nothing here derives it from the offset and size.
     */
    private boolean mOtaImageComplete;

    private long mOtaImageOffset;

    private long mOtaImageSize;

    private long mOtaImageType;

    private long mOtaImageVersion;

    private OtaOperation mOtaOperation;

    private long mOtaPercentage;

    private int mOtaResult;

    private String mOtaSignature;

    private OtaSource mOtaSource;

    private long mOtaState;

    /**
     * Stays null until setOtaStep runs, so getOtaStep returns null before that.
     */
    private OtaStep mOtaStep;


    public long getOtaExternalVersion()
    {
        return mOtaExternalVersion;
    }


    public long getOtaImageOffset()
    {
        return mOtaImageOffset;
    }


    public long getOtaImageSize()
    {
        return mOtaImageSize;
    }


    public long getOtaImageType()
    {
        return mOtaImageType;
    }


    public long getOtaImageVersion()
    {
        return mOtaImageVersion;
    }


    public OtaOperation getOtaOperation()
    {
        return mOtaOperation;
    }


    public long getOtaPercentage()
    {
        return mOtaPercentage;
    }


    public int getOtaResult()
    {
        return mOtaResult;
    }


    public String getOtaSignature()
    {
        return mOtaSignature;
    }


    public OtaSource getOtaSource()
    {
        return mOtaSource;
    }


    public long getOtaState()
    {
        return mOtaState;
    }


    public OtaStep getOtaStep()
    {
        return mOtaStep;
    }


    public boolean isOtaImageComplete()
    {
        return mOtaImageComplete;
    }


    public void setOtaExternalVersion( long otaVersion )
    {
        mOtaExternalVersion = otaVersion;
    }


    public void setOtaImageComplete( boolean isComplete )
    {
        mOtaImageComplete = isComplete;
    }


    public void setOtaImageOffset( long otaOffset )
    {
        mOtaImageOffset = otaOffset;
    }


    public void setOtaImageSize( long otaImageSize )
    {
        mOtaImageSize = otaImageSize;
    }


    public void setOtaImageType( long otaImageType )
    {
        mOtaImageType = otaImageType;
    }


    public void setOtaImageVersion( long otaImageVersion )
    {
        mOtaImageVersion = otaImageVersion;
    }


    public void setOtaOperation( OtaOperation otaOperation )
    {
        mOtaOperation = otaOperation;
    }


    public void setOtaPercentage( long otaPercentage )
    {
        mOtaPercentage = otaPercentage;
    }


    public void setOtaResult( int otaResult )
    {
        mOtaResult = otaResult;
    }


    public void setOtaSignature( String signature )
    {
        mOtaSignature = signature;
    }


    public void setOtaSource( OtaSource otaSource )
    {
        mOtaSource = otaSource;
    }


    public void setOtaState( long otaState )
    {
        mOtaState = otaState;
    }


    /**
     * The int cast keeps only the low 32 bits of the long, so 0x100000004L reaches fromBit as 4;
     * whatever fromBit returns for that value is what getOtaStep later yields.
     */
    public void setOtaStep( long otaStep )
    {
        mOtaStep = OtaStep.fromBit( ( int ) otaStep );
    }
}

/*
 * Every feature command shares one command code and is told apart by a feature type written right
 * after it.
 */
package com.cyritro.gattoip.packet;

public abstract class FeatureRequest extends CommandRequest
{
    private final long mFeatureType;

    public FeatureRequest(long featureType)
    {
        super(CMD_TYPE_FEATURE_COMMAND);
        mFeatureType = featureType;
    }

    @Override
    void addDataToPacket(P_RequestPacker packer)
    {
        packer.write(mFeatureType);
        packFeatureRequest(packer);
    }

    @Override
    public RequestType getType()
    {
        return RequestType.CMD_FEATURE;
    }

    public abstract void packFeatureRequest(P_RequestPacker packer);
}

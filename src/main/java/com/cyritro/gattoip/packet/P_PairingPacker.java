/*
 * Serializes values into bare MessagePack bytes with no packet signature or size header, for
 * pairing fields that are encrypted before they are placed in a request. A caller creates a
 * packer, calls write in the order the receiver reads the fields, and then calls toByteArray once
 * to take the bytes. Each write catches any exception, prints its stack trace and returns false. A
 * failure therefore does not stop later writes, and the caller must check the return value to know
 * whether a field was dropped.
 */
package com.cyritro.gattoip.packet;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

/**
 * Packer for serializing the pairing data embedded within a 'data' request field.
 *
 * Unlike {@link P_RequestPacker}, which builds an entire packet on {@link #toByteArray()},
 * this packer only returns the packed data, so that it can be encrypted.
 */

public final class P_PairingPacker
{
    /**
     * init replaces both fields together, and the packer writes into out, so the two must always
     * belong to the same pair.
     */
    private MessagePacker packer;
    private ByteArrayOutputStream out;

    public P_PairingPacker()
    {
        init();
    }

    /**
     * Calling init again discards everything written so far and starts an empty stream.
     */
    public final void init()
    {
        out = new ByteArrayOutputStream();
        packer = MessagePack.newDefaultPacker(out);
    }

    public final byte[] toByteArray()
    {
        // Flush the packer, and close just to be sure.
        try
        {
            // The MessagePack packer buffers internally, so it must be flushed before out is read,
            // or the last fields could be missing from the result.
            packer.flush();
        }
        catch (Exception e) { e.printStackTrace(); }
        byte[] packedBytes = out.toByteArray();
        try
        {
            out.flush();
            // The bytes were already copied out, and closing a ByteArrayOutputStream does not
            // affect them, so the returned array is unaffected.
            out.close();
        }
        catch (Exception e) { e.printStackTrace(); }
        return packedBytes;
    }

    public final boolean write(byte data)
    {
        try
        {
            packer.packByte(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null Byte throws when it is unboxed inside the try, so it comes back as false rather than
     * being thrown. The same holds for every boxed overload here.
     */
    public final boolean write(Byte data)
    {
        try
        {
            packer.packByte(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(short data)
    {
        try
        {
            packer.packShort(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(Short data)
    {
        try
        {
            packer.packShort(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(int data)
    {
        try
        {
            packer.packInt(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(Integer data)
    {
        try
        {
            packer.packInt(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(long data)
    {
        try
        {
            packer.packLong(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(Long data)
    {
        try
        {
            packer.packLong(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(byte[] data)
    {
        try
        {
            // Writes a binary item: the length header, then exactly data.length bytes. This is the
            // form the response parsers read back with unpackBinaryHeader and readPayload. A null
            // array fails on data.length and returns false.
            packer.packBinaryHeader(data.length);
            packer.writePayload(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(double data)
    {
        try
        {
            packer.packDouble(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(Double data)
    {
        try
        {
            packer.packDouble(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(float data)
    {
        try
        {
            packer.packFloat(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(Float data)
    {
        try
        {
            packer.packFloat(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean write(BigInteger data)
    {
        try
        {
            packer.packBigInteger(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean write(String data)
    {
        try
        {
            packer.packString(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

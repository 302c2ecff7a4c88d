/*
 * Builds complete request packets. On creation it writes the packet signature and a zero message
 * size, each write then appends one MessagePack value, and toByteArray flushes everything and
 * patches the real size into the header. Request classes call the write overloads in the order the
 * device reads fields, or pass the underlying packer to ReadRequest or WriteRequest so they can
 * pack their own fields into the same stream. Every write catches failures, prints the stack trace
 * and returns false, so a failed field is skipped silently unless the caller checks the result.
 */
package com.cyritro.gattoip.packet;

import app.ui.util.MathUtils;

import com.cyritro.gattoip.GoIPDevice;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Wrapper for {@link P_GoIPPacker}, which does some pre-processing for adding request specific things.
 */

public final class P_RequestPacker
{
    /**
     * P_GoIPPacker writes into out, and init replaces both together so the header and body always
     * land in the same buffer.
     */
    private P_GoIPPacker packer;
    private ByteArrayOutputStream out;

    public P_RequestPacker()
    {
        init();
    }

    /**
     * Calling init again discards every written field and starts a new packet with a fresh header.
     */
    public final void init()
    {
        out = new ByteArrayOutputStream();
        packer = P_GoIPPacker.newPacker(out);
        try
        {
            packer.packSignature(GoIPPacket.SIGNATURE);
            // The size is not known until all fields are written, so a zero goes in here as a
            // placeholder, to be overwritten in toByteArray.
            packer.packMessageSize(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final byte[] toByteArray()
    {
        // Flush the packer, and close just to be sure.
        try
        {
            // The packer may still hold buffered bytes, so it is flushed before out is read.
            packer.flush();
        }
        catch (Exception e) { e.printStackTrace(); }
        // out.size(), used below, is the full packet length including the header, and it stays
        // valid after close. The size is patched into packedBytes, the copy taken here, so the
        // returned array carries it while out still holds the zero. For example, if header and
        // fields total 20 bytes, 20 replaces the placeholder.
        byte[] packedBytes = out.toByteArray();
        try
        {
            out.flush();
            out.close();
        }
        catch (Exception e) { e.printStackTrace(); }


        // Write the packet size into the size header.
        MathUtils.copyBytes(packedBytes, MathUtils.intToBytes(out.size()), 4, 6, 0);
        return packedBytes;
    }

    public final boolean write(boolean data)
    {
        try
        {
            packer.packBoolean(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null Boolean throws when it is unboxed inside the try and comes back as false, as with
     * every boxed overload here.
     */
    public final boolean write(Boolean data)
    {
        try
        {
            packer.packBoolean(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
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
            // Binary items are a length header followed by the raw bytes, and the pairing response
            // parsers read this form back with unpackBinaryHeader and readPayload. A null array
            // fails on data.length and returns false with nothing written.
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

    public final boolean write(BigInteger data)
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

    public final boolean writeArrayHeader(int size)
    {
        try
        {
            // Only the element count is written. The caller must then write exactly size values,
            // because nothing here tracks or checks them.
            packer.packArrayHeader(size);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean writeMapHeader(int size)
    {
        try
        {
            // As with arrays, only the count is written. Exactly size key/value pairs must follow,
            // each written key first.
            packer.packMapHeader(size);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean writeReads(ReadRequest req)
    {
        try
        {
            // The request packs its own fields through this same packer, so they land right after
            // whatever was written before this call.
            req.packReads(packer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final boolean writeWrites(WriteRequest req, GoIPDevice device)
    {
        try
        {
            // Works like writeReads, with the device passed on to packWrites. If packWrites
            // throws, this returns false, but any fields it packed before the exception stay in
            // the stream.
            req.packWrites(packer, device);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

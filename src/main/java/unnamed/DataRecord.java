/*
 * Holds one named record whose payload starts with the record name, written as a UTF string,
 * followed by an array of ints, chars or calculator states. Each write method rebuilds the whole
 * payload from the name and the array. Each read method skips the name through openReader and then
 * reads exactly as many values as the caller asks for. The payload does not store the array
 * length, so readers must know the count that was written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataRecord
{
    public int recordId;
    public String recordName;
    public byte[] payload;

    public DataRecord(String expectedRecordName)
    {
        this.recordName = expectedRecordName;
        // Sentinel id for a record built without an id.
        this.recordId = -9998;
        this.payload = null;
    }

    public DataRecord(String expectedRecordName, int matchedId, byte[] data)
    {
        this.recordId = matchedId;
        this.recordName = expectedRecordName;
        this.payload = data;
    }

    /**
     * Example: name "abc" and three ints give 2 + 3 bytes for the UTF name plus 12 bytes.
     */
    public final void writeIntArray(int[] value)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeUTF(recordName);
            for (int i = 0; i < value.length; i++)
            {
                os.writeInt(value[i]);
            }
            // Reached only when every write succeeds, so a failed write leaves the old payload in
            // place.
            saveBytes(baos);
        }
        catch (Exception e)
        {
            System.out.println("Error writing int array: " + e);
        }
    }

    /**
     * A count larger than the number written runs past the end of the payload, and the read error
     * is raised as StorageException.
     */
    public final int[] readIntArray(int count) throws StorageException
    {
        // openReader returns null if the name cannot be read; the loop then fails and that too is
        // raised as StorageException.
        DataInputStream is = openReader();
        int[] value = new int[count];
        try
        {
            for (int i = 0; i < count; i++)
            {
                value[i] = is.readInt();
            }
        }
        catch (Exception e)
        {
            throw new StorageException("Error reading int array: " + e);
        }
        return value;
    }

    public final void writeStateArray(CalcState[] states)
    {

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeUTF(recordName);
            for (int i = 0; i < states.length; i++)
            {
                // Each state takes the 26 bytes laid out by StateCodec.write.
                StateCodec.write(os, states[i]);
            }
            saveBytes(baos);
        }
        catch (Exception e)
        {
            System.out.println("Error writing dfp array: " + e);
        }
    }

    public final CalcState[] readStateArray(int count) throws StorageException
    {

        DataInputStream is = openReader();
        CalcState[] value = new CalcState[count];

        try
        {
            for (int i = 0; i < count; i++)
            {
                value[i] = StateCodec.read(is);
            }
        }
        catch (Exception e)
        {
            throw new StorageException("Error reading dfp array: " + e);
        }
        return value;
    }

    public final void writeCharArray(char[] value)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeUTF(recordName);
            for (int i = 0; i < value.length; i++)
            {
                // Two bytes per char.
                os.writeChar(value[i]);
            }
            saveBytes(baos);
        }
        catch (Exception e)
        {
            System.out.println("Error writing char array: " + e);
        }

    }

    public final char[] readCharArray(int count) throws StorageException
    {
        DataInputStream is = openReader();
        char[] value = new char[count];
        try
        {
            for (int i = 0; i < count; i++)
            {
                value[i] = is.readChar();
            }
        }
        catch (Exception e)
        {
            throw new StorageException("Error reading char array:" + e);
        }
        return value;
    }

    /**
     * Returns a stream placed just after the name, or null if the name cannot be read.
     */
    public final DataInputStream openReader()
    {
        DataInputStream is = new DataInputStream(
                new ByteArrayInputStream(payload));
        try
        {
            // skip the record name written in front of the data
            is.readUTF();
            return is;
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
        return null;
    }

    public final void saveBytes(ByteArrayOutputStream baos)
    {
        // Replaces the payload with everything written so far, including the leading name.
        payload = baos.toByteArray();
    }

}

/*
 * A record store filter that accepts a record only when its data starts with a UTF string equal to
 * the expected name, which is how DataRecord writes its payloads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter implements RecordFilter
{

    /**
     * Any read failure, such as data too short or null, counts as no match rather than an error.
     */
    public final boolean matches(byte[] candidateData)
    {
        try
        {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(candidateData));
            return is.readUTF().equals(expectedName);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private String expectedName;

    public RecordNameFilter(String expectedName)
    {
        this.expectedName = expectedName;
    }
}

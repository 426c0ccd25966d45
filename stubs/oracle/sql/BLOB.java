// Stand-in for the database host's binary LOB (not the product): it keeps what is written through
// getBinaryOutputStream, and getBytes reads it back.
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class BLOB
{
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /* A new stream writes the LOB from its start. */
    public OutputStream getBinaryOutputStream() throws SQLException
    {
        bytes = new ByteArrayOutputStream();
        return bytes;
    }

    /* The size of the chunks that writers are best to use. */
    public int getBufferSize() throws SQLException
    {
        return 8192;
    }

    public byte[] getBytes()
    {
        return bytes.toByteArray();
    }
}

// Stand-in for the database host's character LOB (not the product): it keeps what is written
// through getCharacterOutputStream, and toString reads it back.
package oracle.sql;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.sql.SQLException;

public class CLOB
{
    private CharArrayWriter text = new CharArrayWriter();

    /* A new stream writes the LOB from its start. */
    public Writer getCharacterOutputStream() throws SQLException
    {
        text = new CharArrayWriter();
        return text;
    }

    public String toString()
    {
        return text.toString();
    }
}

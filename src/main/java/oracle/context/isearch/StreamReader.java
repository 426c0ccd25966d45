package oracle.context.isearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Reads the contents of an InputStream into a byte buffer on its own thread.
 */
 
public class StreamReader extends Thread 
{

  protected InputStream inputStream;

  protected ByteArrayOutputStream byteOutputStream;
  
  // false implies asynch
  protected boolean m_syncLaunch = false; 

  protected static PrintWriter     pw = null;
  protected static FileOutputStream fos = null;

  // flag that stops this reader thread
  protected volatile boolean m_terminateAsap = false;
  
  protected static final String s_debug_output_file = "/tmp/StreamReader.debug.log";
  
  public StreamReader(String name, InputStream in, boolean isSynchLaunch) 
  {
    super(name);
    this.inputStream = in;
    this.m_syncLaunch = isSynchLaunch;
    this.byteOutputStream = new ByteArrayOutputStream();
    if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: initialized ByteArrayOutputStream : " + byteOutputStream );
    if(pw!=null) pw.flush();
  }
  
  /**
   * Blocks until the reader thread ends. For an asynchronous reader, that happens only after
   * setTerminateAsap(true) or a read error.
   */
  public ByteArrayInputStream getByteArrayInputStreamAfterJoin()
  {
    ByteArrayInputStream bais = new ByteArrayInputStream( this.toByteArray() );
    if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: outputStream = " + byteOutputStream );
    if(pw!=null) pw.flush();
    return bais;
  }
  
  /**
   * Copies the bytes read so far without waiting for the thread. ByteArrayOutputStream locks
   * itself, so the copy is consistent even while run is writing.
   */
  public ByteArrayInputStream getByteArrayInputStreamBeforeJoin()
  {
    if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: about to call byteOutputStream.toByteArray()");
    if(pw!=null) pw.flush();
    ByteArrayInputStream bais = new ByteArrayInputStream( byteOutputStream.toByteArray() );
    if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: after calling byteOutputStream.toByteArray(), stream=\n" + bais );
    if(pw!=null) pw.flush();
    return bais;
  }
    
  /**
   * Holds this object's monitor for the whole run, so toByteArray cannot enter until run returns.
   */
  public synchronized void run() 
  {
    byte buf[] = new byte[1024];
    int total = 0;
    try 
      {
        while (!m_terminateAsap)
        {
          if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: About to call inputStream.read() : ");
          if(pw!=null) pw.flush();
          // An asynchronous reader reads only when bytes are available, so read does not wait on
          // an idle pipe and the loop keeps checking m_terminateAsap. A synchronous reader waits
          // in read until the end of the stream.
          int readAmount = this.inputStream.available();
          if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: in.available returned bytes = " + readAmount );
          if(pw!=null) pw.flush();
          if ( readAmount > 0 || m_syncLaunch ) 
          {
            int amount = inputStream.read(buf, 0, buf.length);
            if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: Finished calling inputStream.read() : bytes read == " + amount);
            if(pw!=null) pw.flush();
            // -1 marks end of stream, and the thread ends.
            if (amount < 0) return;
            if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: about to write to ByteArrayOutputStream");
            if(pw!=null) pw.flush();
            byteOutputStream.write(buf, 0, amount);
            if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: wrote to ByteArrayOutputStream : " + new String( buf ) );
            if(pw!=null) pw.flush();
          }
          else
          {
            // Asynchronous readers poll every 100 ms until their flag is set; at the end of the
            // stream available stays 0, so only the flag ends them.
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // we should be okay to ignore an interrupt here.
            }
          }
          if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: run() exited while loop : " );
          if(pw!=null) pw.flush();
        }
      }
    catch (IOException e)
      {
        if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: Exec: "+ e);
        if(pw!=null) pw.flush();
        System.out.println("Exec: "+e);
      }  
    finally
      {
        // pw and fos are static, so the first reader to finish closes them for all readers.
        try
          {
            if( pw!=null )
              {
                pw.close();
                pw = null;
              }
            if (fos != null)
              {
                fos.close();
                fos= null;
              }
          }
        catch (IOException e)
        {
        }
      }
  }

   public void setTerminateAsap(boolean abortFlag)
   {
      m_terminateAsap = abortFlag;
   }
  
  /* Waits for the reader thread to finish and then returns
     the bytes it has read.
     @return byte[]
  */
  
  public synchronized byte[] toByteArray() 
  {
    try 
    {
      if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: Before calling join()");
      if(pw!=null) pw.flush();
      join();
      if(pw!=null) pw.println( "Time(seconds)="+System.currentTimeMillis()/1000 + "StreamReader: After calling join()");
      if(pw!=null) pw.flush();
    } catch(InterruptedException e) {
      // An interrupt yields an empty array, not the bytes read so far.
      return new byte[0];
    }
    return byteOutputStream.toByteArray();
  }
}

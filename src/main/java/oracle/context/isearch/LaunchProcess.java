/*
 * Starts an external crawler process, writes its configuration to the process's standard input,
 * and decides from its standard error whether the launch succeeded. A launch succeeds when the
 * error stream contains the 100 bytes with values 0 through 99, in order, and every other byte
 * read is collected as trace text. launch, launchRemoteCrawler and syncLaunch each start a process
 * and write its input. They then pass its error stream to a StreamReader thread, either through
 * getStreamContentsTimeSensitive, which polls snapshots until a deadline, or through
 * getStreamContentsAfterProcessEnds, which waits for the process to exit. Each returns null on
 * success and otherwise the trace cut to 4000 characters (null from launch and launchRemoteCrawler
 * when the trace is empty), or a message and stack trace from the shared resource bundle when an
 * exception is thrown.
 */
package oracle.context.isearch;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class LaunchProcess 
{
  // Length of the byte sequence that marks a successful crawler launch.
  public static final int CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH = 100;

  public static final boolean LAUNCHPROCESS_DEBUG = false;
  /**
   * When true and pw2 is not null, getStreamContentsTimeSensitive writes timestamped trace lines
   * to pw2.
   */
  public static boolean DEBUG_TIMING = false;

  /**
   * Seconds that launch waits for the success token; getStreamContentsTimeSensitive multiplies it
   * by 1000, so 60 gives a 60000 ms deadline.
   */
  public static final int REMOTE_CRAWLER_LAUNCH_TIMEOUT = 60;
 
  /**
   * Shared bundle for the "WKG" message keys; the getMessage that takes a locale replaces it, so
   * later lookups by the other getMessage and handleExceptionCommonMethod use that locale too.
   */
  static ResourceBundle s_resBun = 
  ResourceBundle.getBundle("oracle.context.isearch.IsearchResBun");

  // Define line separator for any subsequent text file output.
  protected static String l_line_separator = System.getProperty("line.separator");

  //
  // Static variables for debug
  //
  protected static PrintWriter     pw = null;
  protected static FileOutputStream fos = null;

  /**
   * Timing trace writer for getStreamContentsTimeSensitive, written only when DEBUG_TIMING is true
   * and it is not null.
   */
  protected static PrintWriter     pw2 = null;
  protected static FileOutputStream fos2 = null;

  protected static PrintWriter     pw3 = null;
  protected static FileOutputStream fos3 = null;

  protected static PrintWriter     pw4 = null;
  protected static FileOutputStream fos4 = null;

  protected static final String s_debug_output_file = 
    "/tmp/LaunchProcess_launchmethod.debug.log";

  protected static final String s_debug_output_file2 = 
    "/tmp/LaunchProcess_getStreamContentsTimeSensitive.debug.log";

  protected static final String s_debug_output_file3 =
    "/tmp/LaunchProcess_getStreamContentsAfterProcessEnds.debug.log";

  protected static final String s_debug_output_file4 =
    "/tmp/LaunchProcess_examineByteArrayInputStream.debug.log";



  // Copies the available bytes of the stream into buf and looks for the
  // launch success token, the byte values 0 up to liTarget in order.
  //
  // @return 
  // false -- The token did not appear in the stream, or reading failed.
  // true -- The full token was read from the stream.
  //
  public static boolean examineByteArrayInputStream  ( InputStream bais,
						 StringBuffer buf )
  {
      
    int liImplementationBufferBytes = LaunchProcess.CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH;

    char []  buffer = new char[liImplementationBufferBytes];
    int i = 0;
    // The token ends at byte value 99, so it counts as found once the expected counter has matched
    // all 100 bytes.
    int liTarget = liImplementationBufferBytes - 1;
    int liTokenStartKey = 0;
    // next byte value expected in the token sequence
    int liExpected = liTokenStartKey;
    int liByte = 0;

    int tot_available;
    try
    {
      // Only the bytes available at entry are examined; callers pass a ByteArrayInputStream
      // snapshot, for which that is every remaining byte.
      tot_available = bais.available();
    }
    catch ( IOException e )
    {
      return false;
    }
    for ( int loop_for_each_available_byte=0; 
	  loop_for_each_available_byte<tot_available; 
	  loop_for_each_available_byte++) 
    {
      try
      {
        liByte = bais.read();
      }
      catch ( IOException e )
      {
        return false;
      }
      if ( liByte == -1 )
      {
        break;
      }

      // Each byte is held back until it is known whether it belongs to the token, so bytes of a
      // token still incomplete when the stream ends are never appended to buf.
      buffer[i] = (char) (liByte);
      i++;
      // For input 'a', 0, 1, 'b': 'a' is flushed at once, 0 and 1 are held, then 'b' breaks the
      // sequence, so 0, 1 and 'b' are flushed together and matching restarts at 0.
      if ( liByte != liExpected )
      {
        // not part of the token: flush what has been held back
        buf.append(new String(buffer, 0, i) );
        i=0;
        liExpected = liTokenStartKey;
      }
      else
      {
        if ( liByte == liTarget )  
        {
          // Returns as soon as the token completes; bytes after it stay unread, and bytes before
          // it are already in buf.
          return true;
        }
        liExpected++;
      }
    }
    return false;
  }
    

  /**
   * Looks up key "WKG" + errorno in the current bundle and fills placeholders {0} to {4} with p1
   * to p5; a missing key makes getString throw MissingResourceException.
   */
  public static String getMessage(int errorno,
                                  String p1,
                                  String p2,
                                  String p3,
                                  String p4,
                                  String p5)
  {
    MessageFormat msgFormat =
      new MessageFormat(s_resBun.getString("WKG" + errorno));
    
    Object args[] = new Object[5];
    
    args[0] = p1;
    args[1] = p2;
    args[2] = p3;
    args[3] = p4;
    args[4] = p5;
    
    return msgFormat.format(args);
  }

  public static String getMessage(int errorno,
                                  String p1,
                                  String p2,
                                  String p3,
                                  String p4,
                                  String p5,
                                  String s_log_locale)
  {
      // A tag such as "en-US" becomes language "en" and country "US", and one without a dash such
      // as "fr" gets an empty country. The new bundle replaces s_resBun for all later calls, while
      // a null tag keeps the current one.
      if (s_log_locale != null)
      {
          Locale l_log_locale= null;
          int dashPos = s_log_locale.indexOf("-");
          if (dashPos == -1)
          {
              l_log_locale = new Locale(s_log_locale, "");
          }
          else
          {
              l_log_locale = new Locale(s_log_locale.substring(0, dashPos),
                                        s_log_locale.substring(dashPos+1));
          }
          s_resBun = ResourceBundle.getBundle(
                           "oracle.context.isearch.IsearchResBun", l_log_locale);
      }
      
      MessageFormat msgFormat =
          new MessageFormat(s_resBun.getString("WKG" + errorno));
      
      Object args[] = new Object[5];
      
      args[0] = p1;
      args[1] = p2;
      args[2] = p3;
      args[3] = p4;
      args[4] = p5;
      
      return msgFormat.format(args);
  }

  // This static method will not timeout waiting for the process to complete
  // or provide any feedback about what the launched process is doing while
  // waiting.
  public static boolean getStreamContentsAfterProcessEnds  
                         (  StringBuffer     buf,
			    Process process
                          ) throws Exception
  {
    boolean booleanExaminationResult = false;
    int liImplementationBufferBytes = LaunchProcess.CRAWLER_LAUNCH_SUCCESS_TOKEN_LENGTH;
    char []  buffer = new char[liImplementationBufferBytes];
    int i = 0;
    int liTarget = liImplementationBufferBytes - 1;
    int liTokenStartKey = 0;
    // next byte value expected in the token sequence
    int liExpected = liTokenStartKey;

    // A synchronous reader reads stderr until its end.
    StreamReader  outStream;
    // Starting the reader before waitFor lets stderr be drained while the process runs, instead of
    // filling its pipe buffer.
    outStream   = new StreamReader("stderr", process.getErrorStream(), true);
    outStream.start();

    //
    // Wait for the process to complete.
    //
    process.waitFor();

    // Reached after the process exits; an interrupt during waitFor is thrown to the caller
    // instead. Joining the reader makes this stream hold every stderr byte up to its end.
    ByteArrayInputStream  instream = outStream.getByteArrayInputStreamAfterJoin();
    
    if (instream != null ) 
      {
        int tot_available = instream.available();
        // Same token scan as examineByteArrayInputStream; on a match the loop stops, and bytes
        // after the token are not appended.
        for ( int loop_for_each_available_byte=0; 
              loop_for_each_available_byte<tot_available; 
              loop_for_each_available_byte++) 
        {
          int liByte = instream.read();
          if ( liByte == -1 )
          {
            break;
          }
          buffer[i] = (char) (liByte);
          i++;
          if ( liByte != liExpected )
          {
            buf.append(new String(buffer, 0, i) );
            i=0;
            liExpected = liTokenStartKey;
          }
          else
          {
            if ( liByte == liTarget )
            {
              booleanExaminationResult = true;
              break;
            }
            liExpected++;
          }
        }
        instream.close();
        return booleanExaminationResult;
      }
    return booleanExaminationResult;	
  }




  
  /**
   * Polls the growing stderr buffer of an asynchronous reader about once a second until the
   * success token appears or timeout seconds pass, and returns whether it was found. Each pass
   * examines all bytes read so far from the first one, so buf ends up holding the trace of the
   * latest snapshot only. On return the reader is told to stop, since an asynchronous reader
   * otherwise keeps polling.
   */
  public static  boolean getStreamContentsTimeSensitive  
                         (  int  timeout,
			    InputStream ist,
			    StringBuffer buf   ) throws Exception
  {
    StringBuffer  traceData  = new StringBuffer();
    boolean booleanExaminationResult = false;
    long                     start = System.currentTimeMillis();
    long                       now = 0;

    StreamReader  outStream;
    // false selects the asynchronous mode, in which the reader never blocks in read and so can be
    // stopped by its flag.
    outStream   = new StreamReader("stderr", ist, false);
    outStream.start();

    ByteArrayInputStream  instream = null;
    while (true) 
      {
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.println( "Time(seconds)="+(System.currentTimeMillis()/1000) + " -- LaunchProcess: Top of snapshot examiner loop" ); }
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.flush(); }
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.println( "Time(seconds)="+(System.currentTimeMillis()/1000) + " -- LaunchProcess: About to call " + "getByteArrayInputStreamBeforeJoin" ); }
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.flush(); }
	instream = outStream.getByteArrayInputStreamBeforeJoin();
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.println( "Time(seconds)="+(System.currentTimeMillis()/1000) + " -- LaunchProcess: After calling " + "ByteArrayInputStream = "+ instream ); }
	if ( DEBUG_TIMING ){ if (pw2!=null) pw2.flush(); }
	// now is taken after the snapshot: with timeout 60 and start at 1000 ms, snapshots are
	// examined while now is at most 61000 ms, after which the loop falls through and returns
	// false.
	now = System.currentTimeMillis();
	//
	// We may not have any contents at all, so we check to see if instream
	// is null.
	//
	if ( instream == null ) continue;
	//
	// A timeout of -1 means wait without limit.
	//
	if ( (timeout == -1) || (now <= ( start + (timeout*1000) )) )
	  {
		if ( DEBUG_TIMING ) 
        	{
        		if ( pw2 != null ) 
        		{ pw2.println( 
                               "Time(seconds)="
                               +(System.currentTimeMillis()/1000) 
                               + " -- LaunchProcess: about to examine instream" 
                           ); 
        		}
     		}
        	if ( DEBUG_TIMING ){ if ( pw2 != null ) pw2.flush(); }
          
        // Both are cleared on each pass because every snapshot starts from the first byte again;
        // without this, earlier trace text would be repeated.
        traceData.setLength(0);
        buf.setLength(0);
   
        booleanExaminationResult =
        LaunchProcess.examineByteArrayInputStream( instream, traceData );	
            
        buf.append(traceData.toString());
        instream.close();

        if ( booleanExaminationResult == false )
        {
          try
          {
            // Waits a second before the next snapshot so the loop does not spin while the process
            // has written nothing new.
            Thread.sleep( 1000 );
          }
          catch ( InterruptedException e ) { }
          continue;
        }
      }
    // Reached on success or once the deadline has passed. This stops this launch's reader only.
    outStream.setTerminateAsap(true); 
    Thread.yield();
    return booleanExaminationResult;
    }
  }
  
    
    
  /**
   * Returns the bundle message for key "WKG" + i, a CRLF, and then the full stack trace of e; the
   * launch methods return this as their error string.
   */
  public static  String  handleExceptionCommonMethod( Exception e, int i)
    {
        StringWriter  os = new StringWriter();
        PrintWriter   pw = new PrintWriter(os);

        e.printStackTrace(pw);
        
        String message = s_resBun.getString("WKG" + i);

        return message + "\r\n" + os.toString();
    }



    // launch return type is string rather than int.
    public static String launch(String crawler,
                        String _isea_ad,
                        String cfgFileData,
			int i
                       )
    {
      try
      {
        
        // Runtime.exec(String) splits the joined command line on whitespace, so neither crawler
        // nor _isea_ad can carry an argument that contains spaces.
        Process process = Runtime.getRuntime().exec(crawler + " " + _isea_ad);
        
        OutputStream os = process.getOutputStream();
	StringBuffer buf = new StringBuffer();
      
        // The configuration is written to standard input, with " -@END" appended, before stderr is
        // watched.
        GenerateConfig.writeConfig(os,cfgFileData + " -@END");

        // Waits up to REMOTE_CRAWLER_LAUNCH_TIMEOUT seconds for the token; the process is not
        // stopped in either case.
        boolean launchSucceeded = 
        LaunchProcess.
        getStreamContentsTimeSensitive(
          LaunchProcess.REMOTE_CRAWLER_LAUNCH_TIMEOUT,
	  process.getErrorStream(),
          buf);

        String  errString2 = buf.toString();
	if ( launchSucceeded == false )
            {
              // A failure that produced no trace text is returned as null, the same value as
              // success.
              if ( errString2.length() == 0 )
              {
                return null;
              }
              else
              {
		// Trace text is capped at 4000 characters; shorter text is returned whole.
		return errString2.substring(0, Math.min(errString2.length(), 4000));
              }
            }
	    else
	      return null;
        } 
      catch ( Exception e )
        {
          return handleExceptionCommonMethod(e, i);
        }
    }


    /*
     * Launches the crawler remotely through the ActivationClient.
     */ 
    public static String launchRemoteCrawler(String  srvhost,
					     String java_command,
					     String _isea_ad,
					     String http_server_cfg,
					     String policyFile,
					     int i,
					     String init_heap_size,
					     String max_heap_size,
					     String remote_classpath,
					     String agent_path,
					     int synchronous_launch
                       )
    {
      // Builds an argument array so that each value stays one argument; only java_command and
      // _isea_ad are split on whitespace. String.valueOf turns a null option value into the text
      // "null".
      List<String> command_args = new ArrayList<String>();
      addTokens(command_args, java_command);
      command_args.add("-Djava.security.policy=" + policyFile);
      command_args.add("oracle.context.isearch.activation.ActivationClient");

      command_args.add("-rmid_host");
      command_args.add(String.valueOf(srvhost));

      command_args.add("-init_heap_size");
      command_args.add(String.valueOf(init_heap_size));

      command_args.add("-max_heap_size");
      command_args.add(String.valueOf(max_heap_size));

      command_args.add("-remote_classpath");
      command_args.add(String.valueOf(remote_classpath));

      command_args.add("-agent_path");
      command_args.add(String.valueOf(agent_path));

      boolean synchronousLaunchBoolValue = false; // launch asynchronously by default.
      // Only 1 selects a synchronous launch; any other value, such as 0 or 2, is asynchronous.
      if(synchronous_launch == 1) {
          synchronousLaunchBoolValue = true;
      }
      command_args.add("-synchronous_launch");
      command_args.add(String.valueOf(synchronousLaunchBoolValue));

      addTokens(command_args, _isea_ad);

      try
      {
        Process process = Runtime.getRuntime().exec(
            command_args.toArray(new String[command_args.size()]));
        
        OutputStream os = process.getOutputStream();
      
		StringBuffer buf = new StringBuffer();
      
        PrintWriter         ww;
        ww          = new PrintWriter( os, true ); 
        http_server_cfg += '\n';        
        ww.print(http_server_cfg);
        // close the stream so the launched process sees the end of its input
        ww.close();
        
        boolean launchSucceeded = false;
        // A synchronous launch waits for the client process to exit with no time limit, while an
        // asynchronous one waits at most 90 seconds for the token.
        if(synchronousLaunchBoolValue) {
             launchSucceeded =
       LaunchProcess.
      getStreamContentsAfterProcessEnds(
        buf,
                                           process);
        }  
        else {
            launchSucceeded =
            LaunchProcess.
            getStreamContentsTimeSensitive(
                    90,
                    process.getErrorStream() ,
                    buf);
        }

        String  errString2 = buf.toString();
                
        if ( launchSucceeded == false )
        {
          if ( errString2.length() == 0 )
          {
            return null;
          }
          else
          {
			return errString2.substring(0, Math.min(errString2.length(), 4000));
          }
        } 
        return null;
      } 
      catch ( Exception e )
      {
        return handleExceptionCommonMethod(e, i);
      }
    }

    /**
     * Appends the whitespace-separated words of s to args in order; a null s adds the single word
     * "null", and a blank s adds nothing.
     */
    private static void addTokens(List<String> args, String s)
    {
      StringTokenizer st = new StringTokenizer(String.valueOf(s));
      while (st.hasMoreTokens())
      {
        args.add(st.nextToken());
      }
    }

    // Synchronous launch return type is string rather than int.
    public static String syncLaunch(String crawler,
                        String _isea_ad,
                        String cfgFileData,
			int i
                       )
    {

      // Stays null unless an exception occurs, so a successful run returns null.
      String  errString = null;

      try
      {
        
        Process process = Runtime.getRuntime().exec(crawler + " " + _isea_ad);

        GenerateConfig.writeConfig(process.getOutputStream(), cfgFileData + " -@END");

        StringBuffer buf = new StringBuffer();

        // Blocks until the crawler exits, with no timeout, and then scans all of its stderr for
        // the token.
        boolean launchSucceeded =  
        LaunchProcess.
        getStreamContentsAfterProcessEnds( buf, 
        process);
        
        String  errString2 = buf.toString();
       
        // Unlike launch, a failure with no trace text returns an empty string rather than null.
        if ( launchSucceeded == false )
        {
		  return errString2.substring(0, Math.min(errString2.length(), 4000));
        }
      } 
      catch ( Exception e )
        {
          errString = handleExceptionCommonMethod(e, i);
        }
      
      return errString;
    }
}

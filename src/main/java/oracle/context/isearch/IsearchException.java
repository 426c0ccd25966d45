package oracle.context.isearch;

/**
 * Class for iSearch exceptions.
 */
public class IsearchException extends Exception {

   /**
    * Error code left in place by every constructor except the int one.
    */
   public static final int UNDEFINED    = 0;
   /**
    * Code passed with every message lookup below; unused replacement tokens are passed as null.
    */
   public static final int INTERNAL_ERR = 50000;

// Exception information
   protected int       m_errorCode = UNDEFINED;
   protected String    m_errorString = null;
   protected Exception m_errorException = null;
   
   
   /**
    * Constructs an exception from an error code.
    */
   public IsearchException(int errorCode)
   {
      m_errorCode = errorCode;
   }

   /**
    * Constructs an exception from an exception.
    */
   public IsearchException(Exception ex)
   {
      // The error code stays UNDEFINED; getErrorString falls back to the wrapped exception's text.
      super(ex.toString());
      m_errorException = ex;
   }
   
   /**
    * Constructs an exception from a message code.
    * @param messageCode contains a valid WKS$MESSAGE number.  
    */
   public IsearchException(String messageCode)
   {
      // The Throwable message keeps the raw code, while m_errorString holds the looked-up text.
      super(messageCode);

      m_errorString = LaunchProcess.getMessage(INTERNAL_ERR,messageCode, null, null, null, null);
   }


   /**
    * Constructs an exception from a message code.
    * 
    * @param messageCode contains a valid WKS$MESSAGE number.
    * @param p1 replacement token  1 for the message
    */
   public IsearchException(String messageCode, String p1)
   {
      super(messageCode);

      m_errorString = LaunchProcess.getMessage(INTERNAL_ERR, messageCode, p1, null, null, null);
   }

   /**
    * Constructs an exception from a message code.
    * 
    * @param messageCode contains a valid WKS$MESSAGE number.
    * @param p1 replacement token  1 for the message
    * @param p2 replacement token  2 for the message
    */
   public IsearchException(String messageCode, String p1, String p2)
   {
      super(messageCode);

      m_errorString = LaunchProcess.getMessage(INTERNAL_ERR, messageCode, p1, p2, null, null);
   }

   /**
    * Constructs an exception from a message code.
    * 
    * @param messageCode contains a valid WKS$MESSAGE number.
    * @param p1 replacement token  1 for the message
    * @param p2 replacement token  2 for the message
    * @param p3 replacement token  3 for the message
    */
   public IsearchException(String messageCode, String p1, String p2, String p3)
   {
      super(messageCode);

      m_errorString = LaunchProcess.getMessage(INTERNAL_ERR, messageCode, p1, p2, p3, null);
   }

 /**
    * Constructs an exception from a message code.
    * 
    * @param messageCode contains a valid WKS$MESSAGE number.
    * @param p1 replacement token  1 for the message
    * @param p2 replacement token  2 for the message
    * @param p3 replacement token  3 for the message
    * @param p4 replacement token  4 for the message
    */
   public IsearchException(String messageCode, String p1, String p2, String p3, String p4)
   {
      super(messageCode);

      m_errorString = LaunchProcess.getMessage(INTERNAL_ERR, messageCode, p1, p2, p3, p4);
   }
   
   
   public int getErrorCode() {
      return m_errorCode; }
   
   public String getErrorString() {
      String errorString;
      
      // Looked-up text wins, then the wrapped exception's text, then a generic text built from the
      // code.
      if (m_errorString != null) {
         errorString = m_errorString; }
      else {
         if (m_errorException != null) {
            errorString = m_errorException.toString(); }
         else {
            errorString = getErrorString(m_errorCode); }}
      
      return errorString;
   }

   /*
    * Returns a generic message for the given error code.
    */
   protected String getErrorString(int errorCode) {
      String errorString = null;

      // For example, code 50000 gives "Error: 50000". Subclasses may override this for their own
      // codes.
      errorString = "Error: " + Integer.toString(errorCode);
      return errorString; }
   
   /**
    * Returns the same value as getErrorCode.
    */
   public int getStatusCode() {
      return m_errorCode; }
   
   /**
    * Returns the resolved text, which can differ from getMessage; for a message code getMessage
    * still returns the raw code.
    */
   public String toString() {
      return getErrorString(); }
}

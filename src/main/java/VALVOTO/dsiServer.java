/*
 * Runs a print filter server that accepts client connections on a configured port and converts
 * each job's byte stream into length-prefixed records sent to a local output port. main reads the
 * configuration, opens the listening socket and handles one connection at a time, starting a
 * dsiServer thread for each and joining it before accepting the next. Each job copies every input
 * byte once to a spool file, and also to trace files in diagnostic mode. It sends a header record,
 * then peeks at the data with mark and reset to choose command-file, resource or line processing.
 * Failures log to the shared console and may add an error page to the output stream. Per-job flags
 * and the conversion table are static, so jobs must not overlap.
 */
package VALVOTO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.swing.JFrame;

/**
 * Each instance handles one accepted connection on its own thread. The static fields hold the
 * configuration set once in main and per-job values that each later job overwrites.
 */
public class dsiServer extends Thread {
   static final String USAGE = "Usage: java dsiServer -f <dsi config file>";

   static String SERVER_CONFIG_FILE = "";
   static boolean DEBUG = false;
   static int nextAcceptID = 0;
   static String SERVER_MSG_PATH;
   static int SERVER_PORT;
   /**
    * Passed to ServerSocket as the backlog of pending connections.
    */
   static final int SERVER_MAX_CLIENTS = 1;
   static boolean SERVER_RUN_IN_BACKGROUND = false;
   static boolean FILTER_PURGE_SPOOLED_FILES = false;
   /**
    * Sizes every record and name buffer; a record or command line that reaches it ends the job
    * with an error page.
    */
   static int BUFSIZE = 1024;
   /**
    * Scratch buffer shared by command-file processing and by the header, resource and command-file
    * checks; LcdsParse uses a local buffer of its own.
    */
   int[] buf = new int[BUFSIZE];
   /**
    * Six name bytes and three type bytes taken from a DEL command line, padded with 0x20 and later
    * encoded by CommandFileLPSLabel.
    */
   int[] lpsName = new int[6];
   int[] lpsType = new int[3];
   /**
    * Sender and job names from the header, kept as raw input byte values; their lengths are in the
    * two fields below and are 7 when the header gives no name.
    */
   int[] senderName = new int[BUFSIZE];
   int[] jobName = new int[BUFSIZE];
   int senderNameLngth = 0;
   int jobNameLngth = 0;
   /**
    * Selects the message in GenerateErrorPage: 1 system failure, 2 invalid input, 3 record too
    * long, 4 invalid header.
    */
   int errorCode = 0;

   static String FILTER_SPOOL_PATH;
   static String FILTER_TRANSFORM;
   static String FILTER_TRANSFORM_TYPE;
   static String FILTER_OUTPUT_QUEUE;
   static String FILTER_DESCRIPTION;
   /**
    * Set by ProcessSocketHeader to 6 plus both name lengths.
    */
   static int sHdrReqLgth = 0;
   static boolean splitBuffer = false;
   static boolean suppressIntFF = false;
   static boolean optimizeCC = false;
   static int minRecLgth = 0;
   static String additionalOptions;
   static boolean startOfJob = true;
   /**
    * When set, trace files of every byte read and written are kept, and each step logs to the
    * console.
    */
   static boolean diagnosticMode = false;

   static String PRINTER_QUERY_ARG;
   static String PRINTER_LPR_ARG;
   static String PRINTER_LPR_STR;
   static String PRINTER_QUERY_STR;
   static String debugTraceFileInput;
   static String debugTraceFileOutput;
   static String dsiMsgfile = "dsiMessageFile.log";
   static String PATH_SEP = System.getProperty("file.separator");
   /**
    * The listening socket and the last accepted socket; main closes the latter in its finally
    * block.
    */
   static ServerSocket listenDsiServer = null;
   static Socket nextSocket = null;
   /**
    * One console shared by main and every job thread for all log messages.
    */
   static Console dsiConsole = null;
   /**
    * Created lazily by SendToHost and reset to null at the end of each job, so the next job writes
    * to its own socket.
    */
   static PrintWriter sendClient = null;
   static JFrame frame = null;
   private int acceptID;
   private Socket acceptSocket;
   /**
    * Matches the -1 that InputStream.read returns at end of stream; GetChar also returns it after
    * a read failure.
    */
   static int EOF = -1;
   /**
    * Count of distinct job bytes read and spooled; GetChar compares it with readPos to skip bytes
    * that are read again after a reset.
    */
   private int bytesRead;
   private int readPos = 0;      // position in the job of the next byte that GetChar reads
   /**
    * readPos at the last mark, restored when the stream is reset.
    */
   private int markPos = 0;
   private int bytesSent;
   /**
    * Last byte read, shared by the parsing methods; their reading loops run until it holds EOF.
    */
   private int chVal = 0;
   /**
    * Carriage control chosen by GetRecordDelimiter for the record that LcdsParse sends next.
    */
   private int pcc = 0;
   private int cmdLngth = 0;
   private boolean readFailed = false;   // the client connection failed: the job reads nothing more
   private boolean sendFailed = false;   // the DocuSP port failed: the job sends nothing more

   private InputStream readClient;
   private OutputStream spoolOut;
   private Socket sendSocket;
   /**
    * Local port that receives the converted output; main replaces this default from the
    * configuration.
    */
   static int sendPortNo = 9401;
   private OutputStream socketOut;
   /**
    * spoolFile receives each input byte once, socketFile buffers everything sent to the output
    * port, and the two trace files exist only in diagnostic mode.
    */
   private BufferedOutputStream spoolFile;
   private BufferedOutputStream socketFile;
   private BufferedOutputStream debugFileIn;
   private BufferedOutputStream debugFileOut;

   /**
    * Return codes of the parsing methods; some also return 8 on a failed reset or an invalid
    * header, and callers treat any value other than SUCCESS as failure.
    */
   private int SUCCESS = 0;
   private int FAILURE = 1;
   /**
    * Control bytes written after each record's two length bytes; OutputBuffer and
    * GenerateErrorPage choose among them.
    */
   static final int WRITE_AND_SPACE_ONE = 0x09;
   static final int WRITE_SKIP_NEXT_PAGE = 0x89;
   static final int WRITE_WITHOUT_SPACE = 0x01;
   static final int WRITE_AND_SPACE_TWO = 0x11;
   static final int WRITE_AND_SPACE_THREE = 0x19;
   static final int SKIP_TO_CHANNEL_1_IMMED = 0x8b;
   static boolean charValLoaded = false;
   /**
    * Set by ProcessSocketHeader when a name is missing; GenerateErrorPage then prints a 7-byte
    * placeholder instead.
    */
   static boolean noSenderInformation = false;
   static boolean noJobInformation = false;

   /**
    * Returns true for anything outside 65..90, EOF included.
    */
   private boolean NotUpper(int ch) {   // Function to test for a upper case alpha character
      if (ch >= 65 && ch <= 90)
         return (false);
      else
        return (true);
   }

   private boolean IsASCIIDigit(int ch) {  // Function to test for a ascii numeric

      if (ch >= 48 && ch <= 57)
         return (true);
      else
         return (false);
   }

   /**
    * Any non-digit, EOF included, gives 0, the same result as the digit zero.
    */
   private int IntValue(int ch) {   // Function to convert character to integer value
      if (ch >= 48 && ch <= 57)
         return(ch - 48);
      else
         return 0;
   }

   private char I2C(int ch) {   // Function to convert integer value to a character
      return (char) ch;
   }

   /**
    * Reads the next job byte and copies it to the spool file, and to the input trace, only the
    * first time that position is read.
    */
   private int GetChar() {
      int ch = EOF;
      // After a read failure every call returns EOF, which ends each reading loop.
      if (readFailed)
         return(ch);
      try {
         ch = readClient.read();
         // readPos++ == bytesRead holds only for a position not read before. After 4 bytes are
         // read and the stream is reset to a mark at 0, readPos runs 0..3 while bytesRead stays 4,
         // so the repeats are not spooled; byte 5 is spooled when readPos reaches 4.
         if (ch != EOF && readPos++ == bytesRead) {   // a byte read again after a reset is spooled once
            spoolFile.write(ch);
            if (diagnosticMode) {
              debugFileIn.write(ch);
            }
            ++bytesRead;
         }
      } catch ( IOException e) {
         // The error page goes to the output port, not back to the client.
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " has detected a read client error - GetChar " + "\n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + "  " + e.toString() + " - GetChar " + " \n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " processing of this document will be terminated - GetChar " + "\n");
         errorCode = 1;
         GenerateErrorPage(errorCode);
         readFailed = true;
      }
      return(ch);
   }

   /**
    * write(int) on the buffered stream keeps only the low 8 bits, which the record builders rely
    * on when they pass a length here.
    */
   private void PutChar(int ch) {
      // Once a write fails, the rest of the job's output is dropped, including any later error
      // page.
      if (sendFailed)
         return;
      try {
         socketFile.write(ch);
         if (diagnosticMode) {
            debugFileOut.write(ch);
         }
         ++bytesSent;
      } catch ( IOException e) {
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an  error writing to the DocuSP port  " + sendPortNo + " - PutChar " + "\n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + "  " + e.toString() + " - PutChar " + " \n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " nothing more of this document will be sent - PutChar " + "\n");
         sendFailed = true;
      }
   }

   private int GetPutChar() {   // reads one byte and passes it unchanged to the DocuSP port,
      int ch = EOF;                // without writing the spool or trace files
      try {
         ch = readClient.read();
         if (ch == EOF)
            return ch;
         ++bytesRead;
         socketFile.write(ch);
      } catch (IOException e) {
        // An error is only logged: the caller gets EOF if the read failed, or the byte if only the
        // write failed.
        dsiConsole.PrintOut(e.toString());
      }
      return ch;
   }

   /**
    * Sends a text line back to the connected client over the accepted socket, then flushes both
    * that writer and the output-port stream.
    */
   private void SendToHost(String s) {
      try {
        if (sendClient == null)
           sendClient = new PrintWriter(new OutputStreamWriter(acceptSocket.getOutputStream()), true);
        sendClient.println(s);
        sendClient.flush();
        socketFile.flush();
      }
      catch (Exception e) {
        dsiConsole.PrintOut(e.toString());
      }
    }

   private void sampleFont(int fIndex) { // generate sample report to DocuSP showing font attributes

      String pmdls = "DJDE DATA=(2,135),FONTINDEX=1,PMODE=PORTRAIT,FONTS=(PR110E,RK2FBP),FEED=AUX,END;)";
      String l1    = "1Sample Print of Font ";
      String l2    = "x'10' TO x'1F ";
      String l3    = "x'20' TO x'2F ";
      String l4    = "x'30' TO x'3F ";
      String l5    = "x'40' TO x'4F ";
      String l6    = "x'50' TO x'5F ";
      String l7    = "x'60' TO x'6F ";
      String l8    = "x'70' TO x'1F ";
      String l9    = "x'80' TO x'2F ";
      String l10    = "x'90' TO x'3F ";
      String l11    = "x'A0' TO x'4F ";
      String l12    = "x'B0' TO x'5F ";
      String l13    = "x'C0' TO x'6F ";
      int i;
      int k;

      PutChar(0);
      PutChar(pmdls.length());
      PutChar(SKIP_TO_CHANNEL_1_IMMED);
      for (i=0;i<(pmdls).length();i++)   // code to generate the set medium and constant data record
        PutChar(toEBCDIC[pmdls.charAt(i)]);

      i=0;
      int  count = 0;
      while (i < 16) {



      }
   }
   /**
    * Builds a page of records on the output port. Each record is a zero high length byte, a low
    * length byte that counts the text plus the control byte, the control byte, and then the text
    * mapped through toEBCDIC.
    */
   private void GenerateErrorPage(int code) {  // generate a error page to docuSP portto identify error condition

   String PMDLS = "DJDE DATA=(1,135),FONTINDEX=0,PMODE=PORTRAIT,FONTS=(PR110E,RK2FBP),FEED=AUX,END;)";
   String l1    = "2     ERROR NOTIFICATION SHEET ";
   String l2    = "1                               EPS LCDS FIlters Output Canceled    ";
   String l3    = "1Current Time:";
   String l4    = "1Job Name:";
   String l5    = "1Sender:";
   String l5A   = "Unknown";
   String l6    = "1A systems failure has occurred...refer to the log file for additional details";
   String l7    = "1An invalid file format was encountered....processing has been terminated for this job";
   String l8    = "1A record size has exceeded input buffer size....processing has been terminated for this job";
   String l9    = "1An invalid sockets header request record was encountered....processing has been terminated for this job";
   int d  = 0;
   int v  = 0;

   // d is the zero high byte of every record length here, so each record must stay under 256
   // bytes.
   PutChar(d);                  // Create the set medium and constant data record
   // The +1 counts the control byte, so a 10-character text has length 11.
   PutChar(PMDLS.length() + 1);
   PutChar(SKIP_TO_CHANNEL_1_IMMED);
   for (v=0;v<(PMDLS).length();v++)
      PutChar(toEBCDIC[PMDLS.charAt(v)]);

   PutChar(d);                      // header for error page
   PutChar(l1.length() + 1);
   PutChar(WRITE_AND_SPACE_ONE);
   for (v=0;v<(l1).length();v=v+1)
      PutChar(toEBCDIC[l1.charAt(v)]);

   PutChar(d);                      // subtitle for header statement
   PutChar(l2.length() + 1);
   PutChar(WRITE_AND_SPACE_TWO);
   for (v=0;v<(l2).length();v=v+1)
      PutChar(toEBCDIC[l2.charAt(v)]);

   PutChar(d);                      // error message record
   switch (code) {                  // insert designated message for error condition
     case (1) :
        PutChar(l6.length() + 1);   // system error condition
        PutChar(WRITE_AND_SPACE_TWO);
        for (v=0;v<(l6).length();v++)
            PutChar(toEBCDIC[l6.charAt(v)]);
        break;

     case (2) :
        PutChar(l7.length() + 1);   // invalid input stream
        PutChar(WRITE_AND_SPACE_TWO);
        for (v=0;v<(l7).length();v++)
            PutChar(toEBCDIC[l7.charAt(v)]);
        break;

     case (3) :
        PutChar(l8.length() + 1);   // buffer overrun
        PutChar(WRITE_AND_SPACE_TWO);
        for (v=0;v<(l8).length();v++)
           PutChar(toEBCDIC[l8.charAt(v)]);
        break;

     case (4) :
        PutChar(l9.length() + 1);   // invalid sockets header
        PutChar(WRITE_AND_SPACE_TWO);
        for (v=0;v<(l9).length();v++)
         PutChar(toEBCDIC[l9.charAt(v)]);
        break;
   }

   // Each of the three lines has length 71: 70 bytes of 0xe7 plus the control byte.
   for (int w=0;w<3;w=w+1) {        // separator lines of 'X' characters
     PutChar(d);
     PutChar(71);
     PutChar(WRITE_AND_SPACE_ONE);
     for (int z = 0;z<70;z++)
       PutChar(0xe7);
   }

   // A record of length 1 holds only a control byte and gives a spacing line with no text.
   PutChar(d);                     // Job and Sender information
   PutChar(1);
   PutChar(WRITE_AND_SPACE_THREE);
   PutChar(d);
   PutChar(l3.length() + 1);
   PutChar(WRITE_WITHOUT_SPACE);
   for (v=0;v<l3.length();v++)
      PutChar(toEBCDIC[l3.charAt(v)]);

   String timeStamp = "" + new Date();

   // 16 counts 15 padding bytes of 0x40 plus the control byte, so a 28-character date string gives
   // 44.
   int recLgth = 16 + timeStamp.length();
   PutChar(d);
   PutChar(recLgth);
   PutChar(WRITE_AND_SPACE_TWO);
   for (v=0;v<15;v++)
      PutChar(0x40);

   for (v=0;v<timeStamp.length();v++)
      PutChar(toEBCDIC[timeStamp.charAt(v)]);

   PutChar(d);
   // With a 6-byte job name the length is 10 + 5 + 6 + 1 = 22. The header accepts names up to 128
   // bytes, so the longest record, 144, still fits in the single low length byte.
   if (!noJobInformation)
      recLgth =  l4.length() + 5 + jobNameLngth + 1;
   else
      recLgth =  l4.length() + 5 + 7 + 1;
   PutChar(recLgth);
   PutChar(WRITE_AND_SPACE_TWO);
   for (v=0;v<l4.length();v++)
      PutChar(toEBCDIC[l4.charAt(v)]);

   for (v=0;v<5;v++)
      PutChar(0x40);

   // Job name bytes are raw input values and are mapped through toEBCDIC here.
   v=0;
   if (!noJobInformation)
      while (v < jobNameLngth)
         PutChar(toEBCDIC[jobName[v++]]);
   else {
      for (v=0;v<7;v++)
         PutChar(toEBCDIC[l5A.charAt(v)]);
   }

   PutChar(d);
   // Label, 8 padding bytes, name and control byte; a 128-byte sender gives 8 + 8 + 128 + 1 = 145.
   if (!noSenderInformation)
    recLgth =  l5.length() + 8 + senderNameLngth + 1;
   else
    recLgth =  l5.length() + 8 + 7 + 1;

   PutChar(recLgth);
   PutChar(WRITE_AND_SPACE_TWO);
   for (v=0;v<l5.length();v++)
      PutChar(toEBCDIC[l5.charAt(v)]);

   for (v=0;v<8;v++)
      PutChar(0x40);

   v=0;
   if (!noSenderInformation)
      while (v < senderNameLngth)
         PutChar(toEBCDIC[senderName[v++]]);
   else {
      for (v=0;v<7;v++)
         PutChar(toEBCDIC[l5A.charAt(v)]);
   }

   }

/*
 * <p>
 *  Function:  GetRecordDelimiter
 *  </p>
 * @returns SUCCESS 0; FAILURE 1; 8 if the read client reset fails
 */
   private int GetRecordDelimiter() {

     // Called with chVal holding the byte that ended a record; it sets pcc from that byte and, for
     // 0x0d, from the bytes after it.
     if ( chVal == 0x0d) {
       if (readClient.markSupported()) {
         // The mark is set before each read, so when the run of 0x0d bytes ends the mark sits just
         // before the first byte that is not 0x0d.
         while (chVal == 0x0d) {
           readClient.mark(1);
           chVal = GetChar();
         }

         if (chVal == 0x0a) {
            pcc = WRITE_AND_SPACE_ONE;
            return(SUCCESS);
         }

         if (chVal == 0x0c) {
             pcc = WRITE_SKIP_NEXT_PAGE;
             return(SUCCESS);
         }

         // Any other byte belongs to the next record: the reset lets LcdsParse read it again, and
         // this record is sent without spacing. For 'AB', 0x0d, 0x0d, 'X', both 0x0d bytes are
         // consumed and 'X' is read again.
         try {
             readClient.reset();
         } catch ( IOException e ) {
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected a java read client reset failed - GetRecordDelimiter " + "\n");
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT  + "  " + e.toString() + " - GetRecordDelimiter " + " \n");
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT  + " processing of this document will be termenanted. - GetRecordDelimiter "  + "\n");
           errorCode = 1;
           GenerateErrorPage(errorCode);
           return(8);
         }

         pcc = WRITE_WITHOUT_SPACE;
         return (SUCCESS);
       }
       else {
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detectd JAVA Read Client Mark not supported - GetRecordDelimiter " + "\n");
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " system exit 0 has been performed - GetRecordDelimiter " + "\n");
          errorCode = 1;
          GenerateErrorPage(errorCode);
          // This ends the whole server process, not only the job.
          System.exit(0);
       }
     }

     // A bare 0x0c or 0x0a needs no look-ahead.
     if (chVal == 0x0c) {
      pcc = WRITE_SKIP_NEXT_PAGE;
      return(SUCCESS);
     }

     if (chVal == 0x0a) {
      pcc = WRITE_AND_SPACE_ONE;
      return(SUCCESS);
     }

    // Reached only when chVal is none of the line-end bytes.
    return(FAILURE);
}

   /**
    * Returns 1 for the line-end bytes 0x0d, 0x0c and 0x0a and for EOF, so the last line also ends
    * at the end of the stream.
    */
   private int LineEndChar(int ch) {
       if (ch == 0x0d ||
                ch == 0x0c ||
                ch == 0x0a ||
                ch == EOF)
       return(1);
       return(0);
    }

    /**
     * l is the used length of r, whose first three slots are reserved, so r[3..l-1] are the data
     * bytes. The data goes out as one record without spacing, and any spacing goes out after it as
     * a separate one-byte record.
     */
    private int OutputBuffer(int l, int[] r, int carriageControl) {
       int i = 0;
      try {
        // Flushing first raises any pending output error before this record is queued; a failure
        // ends the parse.
        socketFile.flush();
      } catch (Exception e) {
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an error flushing sockets file - OutputBuffer" + " \n");
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + "  " + e.toString() + " - OutputBuffer " + " \n");
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " processing of this document will be terminated - OutputBuffer " + "\n");
        return(FAILURE);
      }
       // bufLngth counts the data plus the control byte: l = 10 holds 7 data bytes and gives 8.
       int bufLngth = l - 2;

       if (bufLngth < 1) {
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected invalid buffer length of "+ bufLngth + " - OutputBuffer  " + "\n");
          errorCode = 2;
          GenerateErrorPage(errorCode);
          return(FAILURE);
       }
       // An empty record without spacing sends nothing at all.
       if (bufLngth == 1 && carriageControl == WRITE_WITHOUT_SPACE)
           return(SUCCESS);

       // Two-byte length, high byte first: 300 gives high byte 1 and low byte 44.
       int lowByte = bufLngth % 256;
       int highByte = (bufLngth - lowByte) / 256;

       if (bufLngth > 1) {
         PutChar(highByte);             // left byte
         PutChar(lowByte);              // right byte
         PutChar(WRITE_WITHOUT_SPACE);  // control code
         // & 0xFF keeps the table index within 0..255.
         for (i = 3; i < l; i++)
              PutChar((toEBCDIC[r[i] & 0xFF]));  // data
       }

       if (carriageControl == WRITE_WITHOUT_SPACE)
          return(SUCCESS);

       // Spacing record: length 1, followed by only the control byte.
       PutChar(0);
       PutChar(1);
       switch (carriageControl) {
         case(WRITE_AND_SPACE_ONE) :
            PutChar(11);      // write and space 1
            break;
         case(WRITE_SKIP_NEXT_PAGE) :
            PutChar(SKIP_TO_CHANNEL_1_IMMED);     // skip to channel 1
            break;
         // Any other carriage control also sends the byte 11.
         default :
            PutChar(11);
       }
       return(SUCCESS);
    }

    // Parses original LCDS data stream, converting each character to EBCDIC, adding record
    // lengths and carriage control, and outputs the formated data stream to the DocuSP port
    private int LcdsParse() {

      // Local buffer whose slots 0..2 stay unused, so data starts at index 3 as OutputBuffer
      // expects.
      int[] buf = new int[BUFSIZE];
      int bufLgth = 3;

      if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " LcdsParse executing " + "\n");

      // This writes to the shared static table, so the mapping also holds for every later job.
      toEBCDIC[0x5e] = 0x6a; // map '^' to EBCDIC 0x6a

      while(chVal != EOF) {
        chVal = GetChar();
        if (LineEndChar(chVal) == 1) {   // detected the record end, spit it out
           if (chVal == EOF) {
              if (bufLgth > 3 && OutputBuffer(bufLgth, buf, WRITE_AND_SPACE_ONE) == FAILURE)   // a last line without a line end ends as with LF
                 return(FAILURE);
           	  // continue goes back to the loop test, which ends the loop because chVal is EOF.
           	  continue;
           }
           // Only a SUCCESS result sends and clears the record; otherwise the buffered bytes stay
           // and reading goes on.
           if (GetRecordDelimiter() == SUCCESS) {
			    if (OutputBuffer(bufLgth,buf, pcc) == FAILURE) {
                  dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected a non zero return code from outputbuffer - LcdsParse " + "\n");
                  return(FAILURE);
               }
			   bufLgth = 3;
			}
		}
		else {
		   buf[bufLgth] = chVal;
	       ++bufLgth;
		   // With BUFSIZE 1024 a record holds at most 1020 data bytes: storing a 1021st at index
		   // 1023 brings bufLgth to 1024.
		   if (bufLgth >= BUFSIZE) {
              dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected a that the record size has exceeded the size of the buffer - LcdsParse " + "\n");
              errorCode = 3;
              GenerateErrorPage(errorCode);
	          return(FAILURE);
		   }
		}
      }

      if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + "EPS LCDS Filter Port " + SERVER_PORT + " LcdsParse terminiting with rc = 0 " + " - LcdsParse" + " \n");

      return(SUCCESS);
    }

    /**
     * Writes value as two bytes, high byte first. ConvertToR50 has already swapped the bytes, so
     * the encoded number goes out low byte first.
     */
    private void CommandFilePutR50(int value) {
     if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFilePutR50 Executing " + " \n");

      int lowval = value % 256;
      PutChar((value - lowval) / 256);
      PutChar(lowval);
     if (diagnosticMode)
       dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFilePutR50 Terminating rc = o " + " \n");
    }

    /**
     * Packs three table indexes into one number, c1*1600 + c2*40 + c3, and swaps its two bytes.
     * For 1, 2, 3 this gives 1600 + 80 + 3 = 1683 = 6*256 + 147, returned as 147*256 + 6 = 37638,
     * which CommandFilePutR50 writes as 147 then 6.
     */
    private int ConvertToR50(int c1, int c2, int c3) {
      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ConvertToR50 Executing " + "\n");

      int buf = 40 * 40 * c1 +   40 * c2  + c3;
      int bufLow = buf % 256;
      int retVal = bufLow * 256 + (buf - bufLow) / 256;

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ConvertToR50 Terminating - " + "rc = o " + "\n");
      return(retVal);
    }

    /**
     * Returns the position of c in the 40-entry table, or 8 when c is not in it.
     */
    private int RAD50Index(int c) {

      final int[] rad_50_chars = { 0x20, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
                                    0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53,
                                    0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x24, 0x2E, 0x23,
                                    0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39
      };

      int i = 0;
      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + "EPS LCDS Filter Port " + SERVER_PORT + " RAD50Index executing " + "\n");

      while (i < rad_50_chars.length) {
        if (c == rad_50_chars[i]) {
          if (diagnosticMode)
              dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " RAD50Index Terminating - " + "rc = " + i + " \n");
          return(i);
        }
        ++i;
      }

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " RAD50Index Terminating - " + "rc = 8 " + "\n");
      return(8);
    }

    /**
     * Builds one record of 0x82 = 130 bytes: the control byte, three encoded words (6 bytes) for
     * the six name and three type bytes, 121 zero bytes and two closing bytes, 1 + 6 + 121 + 2 =
     * 130.
     */
    private void CommandFileLPSLabel( ) {           //insert LPS file identifier record into data stream

       int i = 0;

       if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFileLPSLabel Executing " + "\n");

      PutChar(0);
      PutChar(0x82);
      PutChar(WRITE_WITHOUT_SPACE);

      // Each call encodes three bytes; the name and type are the ones set by the last
      // CommandFileDeleteDJDE.
      CommandFilePutR50(ConvertToR50(RAD50Index(lpsName[0]),RAD50Index(lpsName[1]),RAD50Index(lpsName[2])));
      CommandFilePutR50(ConvertToR50(RAD50Index(lpsName[3]),RAD50Index(lpsName[4]),RAD50Index(lpsName[5])));
      CommandFilePutR50(ConvertToR50(RAD50Index(lpsType[0]),RAD50Index(lpsType[1]),RAD50Index(lpsType[2])));

      // i runs from 1 to 0x79, so 121 zero bytes are written.
      for (i=1;i<0x7A;i++)
         PutChar(0);

      PutChar(0x2a);    // set name in order to identify the file
      PutChar(0xe5);

      if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFileLPSLabel Terminating - " + "rc = o " + "\n");
    }

    private int CommandFileDeleteDJDE( ) {   // generate the DJDE FILE delete record for a DEL command line
       int i = 0;
       int k = 0;

       // Fixed bytes placed before the name and after the type, each mapped through toEBCDIC when
       // written.
       final int[] prefix = {0x44, 0x4a, 0x44, 0x45, 0x20, 0x46, 0x49, 0x4c, 0x45, 0x3d, 0x28};
       final int[] suffix = {0x2c, 0x4c, 0x2c, 0x44, 0x29, 0x2c, 0x45, 0x4e, 0x44, 0x3b};

       if (diagnosticMode)
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFileDeleteDJDE executing " + "\n");


       i = 0;   // skip the command word and the blanks after it
       while((i < buf.length) && (buf[i] != 0x20))
          ++i;
       while ((i < buf.length) && (buf[i] == 0x20))
          ++i;

     // assign lps file name and type
       k=0;
       // Copies up to 6 name bytes, stopping at the separator byte 0x2e; a 2-byte name followed by
       // 0x2e gets four 0x20 pad bytes.
       while (k < 6 && buf[i] != 0x2e)
          lpsName[k++] = buf[i++];

       while(k<6)
         lpsName[k++] = 0x20;
       // Skips the byte that ended the name: the 0x2e separator or, for a name longer than 6
       // bytes, its seventh byte.
       ++i;

       k=0;
       // Exactly 3 type bytes are copied, whatever follows them.
       while (k < 3)
         lpsType[k++] = buf[i++];

      // create dsi command file delete statement

       int cmd = 21 + lpsName.length + lpsType.length + 2;
       // Length 32 = 11 prefix + 6 name + 1 separator + 3 type + 10 suffix bytes + the control
       // byte.
       PutChar(0);
       PutChar(cmd);
       PutChar(WRITE_AND_SPACE_ONE);
       for (i=0;i<prefix.length;i++)
          PutChar(toEBCDIC[prefix[i]]);
       for (i=0;i<lpsName.length;i++)
         PutChar(toEBCDIC[lpsName[i]]);
       // The separator byte 0x6b is written as is, not through the table.
       PutChar(0x6b);
       for (i=0;i<lpsType.length;i++)
         PutChar(toEBCDIC[lpsType[i]]);
       for (i=0;i<suffix.length;i++)
          PutChar(toEBCDIC[suffix[i]]);

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " CommandFileDeleteDJDE Terminating - " + "rc = 0 " + "\n");
       return(0);
   }

    private void ProcessCommandLine() {

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessingCommandLine executing " + "\n");


      if (buf[0] == 0x2a)                       // comment line start with "*" ignore it
         return;


      // All of buf is uppercased, including bytes left past the current line's end by longer
      // earlier lines.
      for (int i=0;i<buf.length;i++)            // convert to upper case
          if (buf[i] >= 0x61  && buf[i] <= 0x7a)
              buf[i] = buf[i] - 32;

      // Only the first three bytes of the uppercased command word are checked.
      if (buf[0] == 0x44 && buf[1] == 0x45 && buf[2] == 0x4c) {
          CommandFileDeleteDJDE();
          CommandFileLPSLabel();
      }
      else {
          // These are the same four bytes that IsACommandFile looks for at the start of the job;
          // such lines carry no command.
          if (buf[0] == 0x40 && buf[1] == 0x43 && buf[2] == 0x4d && buf[3] == 0x44) {
              if (diagnosticMode)
                dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessCommandLine Terminating - equal to @CMD " + "\n");
              return;
          }
          if (diagnosticMode)
             dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessCommandLine Terminating - command not recognized " + "\n");
      }

      if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessCommandLine Terminating - " + "rc = 0 " + "\n");
   }

   /**
    * Splits the job into lines in buf, each stored with the byte that ended it and followed by a
    * 0, and hands each line to ProcessCommandLine.
    */
   private int ProcessCommandFile() {

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessCommandFile Executing " + "\n");

      while (chVal != EOF) {
        int bufLngth = 0;
        chVal = GetChar();
        buf[bufLngth] = chVal;
        ++bufLngth;

        // A line ends at 0x0d, 0x0c, 0x0a or EOF, and that byte is kept in buf.
        while (LineEndChar(chVal) == 0) {
           chVal = GetChar();
           buf[bufLngth++] = chVal;
           // A line of 1024 bytes or more ends the job with error page 2.
           if (bufLngth >= BUFSIZE) {
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected a buffer overrun during command file processing - ProcessCommandFile " + "\n");
               errorCode = 2;
               GenerateErrorPage(errorCode);
              return(FAILURE);
           }
        }

        buf[bufLngth] = 0;

        // A length of 1 is a line-end byte alone, such as the 0x0a after a 0x0d, and is skipped.
        if (bufLngth > 1)
          ProcessCommandLine();

        if (chVal == EOF)
            break;
      }

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessCommandFile Terminating - rc = 0 " + "\n");
      return(SUCCESS);
   }

   /**
    * Sends up to 128 raw bytes of the job as one record, starting with the byte already in chVal
    * and leaving chVal on the first byte of the next record. The declared length 130 counts the
    * control byte, 128 data bytes and the closing 0x5c.
    */
   int ReblockRecord() {

    if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ReblockRecord Executing " + "\n");

    PutChar(0);
    PutChar(130);
    PutChar(WRITE_AND_SPACE_ONE);
    for (int i=0;i<128 && chVal != EOF;i++) {
       // Resource bytes are sent unchanged, not through toEBCDIC.
       PutChar(chVal);
       chVal = GetChar();
       if (chVal == EOF && i < 127)
        if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected resource record length of " + i + " - ReblockRecord" + "\n");
    }

    PutChar(0x5c);
    if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT  + " ReblockRecord terminating rc = 0 " + "\n");
    return(0);
  }

  /**
   * Reads the first byte, then cuts the rest of the job into 128-byte records until EOF.
   */
  int ReblockResource() {

    if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ReblockResource executing " + "\n");

    chVal = GetChar();
    while (chVal != EOF)
      ReblockRecord();

    if (diagnosticMode)
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ReblockResource terminating rc = 0 " + "\n");

    return(0);
  }

  /**
   * Sends a fixed 17-character text record, length 18 with its control byte, and then the
   * reblocked resource data.
   */
  int ProcessResource() {
    int rc =0;
    String resourcePrefix = "DJDE FILE=(),END;";

    if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessResource Executing " + "\n");

    PutChar(0);
    PutChar(18);
    PutChar(WRITE_AND_SPACE_ONE);
    for (int i=0;i<resourcePrefix.length();i++)
       PutChar(toEBCDIC[resourcePrefix.charAt(i) & 0xFF]);
    rc = ReblockResource();

    if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessResource Terminiating rc = " + rc + " \n");
    return(rc);
  }

   /**
    * Peeks at the first 128 bytes and then resets, so the chosen handler reads them again;
    * GetChar's spool check keeps them from being spooled twice.
    */
   private boolean IsAResource() {
    boolean rc = false;

    if (diagnosticMode)
      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " IsAResource Executing " + "\n");

    if (readClient.markSupported()) {
      // A limit of 129 keeps the mark valid across the 128 reads.
      readClient.mark(129);
      for (int i=0;i<128;i++) {
        chVal = GetChar();
          if (chVal == EOF){
            try{
               if (diagnosticMode)
                  dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " EOF condition resetting resource file - IsAResource " + "\n");
               readClient.reset();
               chVal = 0;   // the job is read again from the mark, so it is not at EOF
               return(false);
            } catch ( IOException e ) {
                dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read client reset failed - Unable to verify if this is a resource file - IsAResource " + "\n");
                errorCode = 1;
                GenerateErrorPage(errorCode);
               return(false);
             }
          }
         buf[i] = chVal & 0xFF;
       }

       // A resource needs 0x2a as byte 128 and one of the listed value pairs as bytes 5 and 6.
       if (buf[127] == 0x2a) {
         if ((buf[4] & 0xFF) == 0xc4 && buf[5] == 0x27)
            rc = true;
         if (buf[4] == 0x5d && buf[5] == 0x28)
            rc = true;
         if (buf[4] == 0x2c && buf[5] == 0x3f)
            rc = true;
         if (buf[4] == 0x27 && buf[5] == 0x4C)
            rc = true;
         if (buf[4] == 0x4f && buf[5] == 0x3a)
            rc = true;
         if ((buf[4] & 0xFF) == 0xa5 && buf[5] == 0x64)
            rc = true;
         if ((buf[4] & 0xFF) == 0xeb && buf[5] == 0x79)
            rc = true;
         if (buf[4] == 0xcd && buf[5] == 0x14)
            rc = true;
       }
      try{
        if (diagnosticMode)
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " resetting resource file - IsAResource " + "\n");
        // The reset runs whether or not the bytes matched.
        readClient.reset();
      } catch (IOException e) {
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT+ " JAVA Read client reset failed - Unable to verify if this is a resource file - IsAResource " + "\n");
        return(false);
      }
    }
    else {
      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read Client Mark not supported - Unable to verify if this is a resource file - IsAResource " + "\n");
      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " system exit 0 has been performed - IsAResource " + "\n");
      errorCode = 1;
      GenerateErrorPage(errorCode);
      // This ends the whole server process, not only the job.
      System.exit(0);
    }

    if (diagnosticMode)
       dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " IsAResource Terminating rc = " + rc + " \n");
    return(rc);
  }

   private boolean IsACommandFile() {
      boolean rc = false;

      if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " IsACommandFile is executing " + "\n");

      if (readClient.markSupported()) {
        readClient.mark(5);
        for (int i=0;i<4;i++) {
          chVal = GetChar();
          if (chVal == EOF){
            try{
              readClient.reset();
              return(false);
            } catch ( IOException e ) {
              dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read client reset failed - Unable to verify if this is a command file - IsACommandFile " + "\n");
              errorCode = 1;
              GenerateErrorPage(errorCode);
              return(false);
            }
          }
          buf[i] = chVal;
        }
        buf[4] = 0x00;
        if (buf[0] == 0x40 && buf[1] == 0x43 && buf[2] == 0x4d && buf[3] == 0x44)
            rc = true;
        else
           rc = false;
        try{
           if (diagnosticMode)
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " resetting command file - IsACommandFile " + "\n");
           readClient.reset();
         } catch ( IOException e ) {
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read client reset failed - Unable to verify if this is a command file - IsACommandFile " + "\n");
               errorCode = 1;
               GenerateErrorPage(errorCode);
               return(false);
         }
      }
      else {
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read Client Mark not supported - Unable to verify if this is a command file - IsACommandFile " + "\n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " system exit 0 has been performed - IsACommandFile " + "\n");
         errorCode = 1;
         GenerateErrorPage(errorCode);
         System.exit(0);
      }

      if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " IsACommandFile Terminating - rc = " + rc + " \n");
      return(rc);
   }

   /**
    * Reads an optional header from the start of the job and always sends a header record to the
    * output port, using placeholders when the header is absent. A full header is four bytes
    * matching pHdr, a 0x3a byte, the sender name up to the next 0x3a, and the job name up to 0x0a.
    */
   private int ProcessSocketHeader() {

      int rc       = 0;
      int[] msgRec = {0x00,0x08,0x31,0x00,0x01,0x00};
      String pHdr  = "PHDR";
      String lcds  = "lcds";
      String filterServerName = "EPS LCDS Filters";
      String unknown = "UNKNOWN";
      int l        = 0;
      int r = 0;

      boolean msgOk = true;

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessSocketsHeader Executing  "  + "\n");

      if (readClient.markSupported()) {
        // A limit of 6 covers the four compared bytes; the reset happens only on a mismatch.
        readClient.mark(6);
        l= 0;
        for (int i=0;i<4;i++) {
          // After the first mismatch the stream is back at the mark and no more bytes are
          // compared, so the later steps read a job without a header in full.
          if (msgOk) {
            buf[i] = GetChar();
            if (buf[i] != pHdr.charAt(l)) {
              try {
                readClient.reset();
                msgOk = false;
              } catch ( IOException e ) {
                   dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read client reset failed - Unable to verify if this is a sockets header - ProcessSocketsHeader " + "\n");
                   errorCode = 1;
                   GenerateErrorPage(errorCode);
                   return(8);
              }
            }
            ++l;
          }
        }
        // Once pHdr has matched the stream is committed to a header, and a missing 0x3a ends the
        // job with error page 4.
        if (msgOk) {
          l=0;
          buf[l] = GetChar();
          if (buf[l] != 0x3a)  {
             dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " invalid sockets header request record - ProcessSocketsHeader " + "\n");
             errorCode = 4;
             GenerateErrorPage(errorCode);
             if (diagnosticMode)
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessSocketsHeader Terminating -  RC= 8  " + "\n");
            return(8);
          }

          // read the sender name up to the next ':'
          while((r == 0) && ((senderName[l] = GetChar()) != 0x3a)) {
              if(senderName[l] == 0x0a) {   // the header ends here: it has no job name
                 r = 1;
                 continue ;
              }
              ++l;
              if (l >= BUFSIZE) {
                 errorCode = 4;
                 GenerateErrorPage(errorCode);
                 dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an invalid sockets header request record - ProcessSocketsHeader " + "\n");
                 return(8);
              }
          }

          // check for  valid lngth
          if (l > 128) {
             errorCode = 4;
             GenerateErrorPage(errorCode);
             dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an invalid sender name length in the sockets header request record - ProcessSocketsHeader " + "\n");
             return(8);
          }

          // An empty sender gets the 7-byte placeholder length.
          if (l == 0) {
              senderNameLngth = 7;
              noSenderInformation = true;
          }
          else {
              senderNameLngth = l;
              noSenderInformation = false;
          }

         l = 0;
         // Skipped when the sender field already ended at 0x0a, which leaves the job name empty.
         while((r == 0) && ((jobName[l] = GetChar()) != 0x0a)) {
              ++l;
              if (l >= BUFSIZE) {
                 errorCode = 4;
                 GenerateErrorPage(errorCode);
                 dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an invalid sockets header request record - ProcessSocketsHeader " + "\n");
                 return(8);
              }
         }

         if (l > 128) {
           errorCode = 4;
           GenerateErrorPage(errorCode);
           dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an invalid sender name length in the sockets header request record - ProcessSocketsHeader " + "\n");
           return(8);
         }

         if (l == 0) {
          jobNameLngth = 7;
          noJobInformation = true;
         }
         else {
          jobNameLngth = l;
          noJobInformation = false;
         }
        }
        else {
          senderNameLngth = 7;
          jobNameLngth = 7;
          noJobInformation = true;
          noSenderInformation = true;
        }
         // Create sockets header record

         int size = jobNameLngth + senderNameLngth + 35;

         // Two length bytes, high then low, with PutChar keeping the low 8 bits of size; a 6-byte
         // job name and a 5-byte sender give 46, sent as 0 and 46.
         PutChar(size / 256);
         PutChar(size);

         for (int i=0;i<msgRec.length;i++)
             PutChar(msgRec[i]);

         // The header record carries the text's own byte values, not values mapped through
         // toEBCDIC.
         for (int i=0;i<16;i++)
            PutChar(filterServerName.charAt(i));

         PutChar(0);
         if (noJobInformation) {
            // The placeholder length 7 matches the length of unknown.
            for (int i=0;i<jobNameLngth;i++)
              PutChar(unknown.charAt(i));
         }
         else {
           for (int i=0;i<jobNameLngth;i++)
              PutChar(jobName[i]);
         }

         PutChar(0);
         if (noSenderInformation) {
            for (int i=0;i<senderNameLngth;i++)
                PutChar(unknown.charAt(i));
         }
         else {
            for (int i=0;i<senderNameLngth;i++)
               PutChar(senderName[i]);
         }

         PutChar(0);
         for (int i=0;i<4;i++)
          PutChar(lcds.charAt(i));
         PutChar(0);
         for (int i=0;i<6;i++)
          PutChar(0xff);
         PutChar(0);
         buf[0] = 0x00;
         sHdrReqLgth = 6 + senderNameLngth + jobNameLngth;    // record :exchange pHdr length field plus job and sender name lngth
        }
     else {
      errorCode = 1;
      GenerateErrorPage(errorCode);
      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " JAVA Read Client Mark not supported - Unable to verify if this is a command file - ProcessSocketsHeader " + "\n");
      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " system exit 0 has been performed - ProcessSocketsHeader " + "\n");
      // This ends the whole server process, not only the job.
      System.exit(0);
     }

      if (diagnosticMode)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " ProcessSocketsHeader Terminating RC= 0  "  + "\n");
      return(rc);
   }

   /**
    * Runs the steps in order: the header step consumes its bytes, then the two peeking checks
    * choose command file, resource or line data, and each resets so the chosen handler starts
    * where the header ended.
    */
   private int LcdsMain() {
    int rc = SUCCESS;

    if (diagnosticMode)
      dsiConsole.PrintOut(new Date() + " LcdsMain executing " + "\n");

    // A header error skips the body; its error page has already been sent.
    rc = ProcessSocketHeader();

    if (rc == SUCCESS) {
       if (IsACommandFile())
          rc = ProcessCommandFile();
       else if (IsAResource())
          rc = ProcessResource();
       else
          rc = LcdsParse();

       if (rc != SUCCESS)
          dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " terminating printing error occurred parsing the data stream - LcdsMain " + "\n");
    }
    else
       dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " terminating printing error occurred parsing the data stream - LcdsMain " + "\n");

    if (diagnosticMode)
        dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " LcdsMain Terminating RC= " + rc + " \n");
      return(rc);
   }


   /**
    * Daemon thread, so it does not keep the JVM running on its own.
    */
   public dsiServer(Socket commSocket, int connectID) {
         acceptSocket = commSocket;
         acceptID = connectID;
         setDaemon(true);
      }

    //make sure the user has provided filename input
    public static void main(String[] args) {
      // Needs -f followed by a file name; if the name is an empty string, the config file stays
      // empty.
      if (args.length <=1) {
         System.err.println(USAGE);
         return;
       }

       for (int i = 0; i < args.length; i++) {
         if ((i==0)&&(!args[i].equals("-f"))) {
            System.err.println(USAGE);
            return;
         }
         else if ((i==1)&& (!args[i].equals(""))) {
            SERVER_CONFIG_FILE = args[i];
            System.err.println("Server config file = " + SERVER_CONFIG_FILE);
            break;
         }
      }

      // The server starts only when the license check reports valid; otherwise main prints an
      // error and returns.
      FilterLicense.checkLicenseStatus();
      if (FilterLicense.isValid()) {  // lets validate the license

          System.err.println("**** Valid License found");

          // retrieve configuration information from the config file:

          filterConfigInfo.readConfigFile(SERVER_CONFIG_FILE);    // initializes class properties
          SERVER_PORT = filterConfigInfo.getServerRecivePort();
          SERVER_MSG_PATH = filterConfigInfo.getserverMsgPath();
          sendPortNo = filterConfigInfo.getsendPort();
          FILTER_SPOOL_PATH = filterConfigInfo.getspoolPath();
          additionalOptions = filterConfigInfo.getadditionalOpt();
          minRecLgth = filterConfigInfo.getminRecLgth();
          if (filterConfigInfo.diagnosticsEnabled())
             diagnosticMode = true;
          if (filterConfigInfo.ServerRunInBackground())
             SERVER_RUN_IN_BACKGROUND = true;
          if (filterConfigInfo.purgeSpoolFiles())
             FILTER_PURGE_SPOOLED_FILES = true;
          if (filterConfigInfo.optimizeCCEnabled())
             optimizeCC = true;
          if (filterConfigInfo.splitBufferEnabled())
             splitBuffer = true;
          if (filterConfigInfo.suppressIntFFEnabled())
             suppressIntFF = true;

          // The log and trace names include the listening port, so servers on different ports
          // write separate files.
          dsiMsgfile =  SERVER_MSG_PATH + PATH_SEP + "dsi" + SERVER_PORT + "Message.log";
          debugTraceFileInput =  SERVER_MSG_PATH + PATH_SEP  + "dsi" + SERVER_PORT + "filters.input.log";
          debugTraceFileOutput =  SERVER_MSG_PATH + PATH_SEP  + "dsi" + SERVER_PORT + "filters.output.log";

          dsiConsole = new Console("Acme EPS LCDS Filters Server for Port: " + SERVER_PORT, SERVER_RUN_IN_BACKGROUND, dsiMsgfile);
          if (filterConfigInfo.serverIconifiedConsoleEnabled() && !SERVER_RUN_IN_BACKGROUND) {   // only a window can be iconified
             dsiConsole.frame.setState(java.awt.Frame.ICONIFIED);
          }

          if (diagnosticMode)
            printProperties();

          try {
            // Listens with a backlog of one pending connection.
            listenDsiServer = new ServerSocket(SERVER_PORT, SERVER_MAX_CLIENTS);
            dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " server started successfully," +
            		" listening on port: " + listenDsiServer.getLocalPort() + "\n");
            while (true) {
              // Blocks until a client connects; the job's id is the client's port number.
              nextSocket = listenDsiServer.accept();

              nextAcceptID = nextSocket.getPort();
              dsiConsole.PrintOut(new Date().toString() + " EPS LCDS Filter Port " + SERVER_PORT + " accepted connection id( " + nextAcceptID + " ) from " + nextSocket.getInetAddress() + " " + "\n");
              dsiServer job = new dsiServer(nextSocket,nextAcceptID);
              job.start();
              job.join();   // one job at a time: the jobs share the spool and trace files and the job flags
            }
          } catch (IOException | InterruptedException e) {
              dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " Failed to create server socket or is not accepting client requests " + "\n");
              if (dsiConsole != null)
                 dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + e.toString());
              else
                 System.err.println(e);
            } finally {
               // Only the last accepted socket is closed here.
               if (nextSocket != null) {
                  try {
                     nextSocket.close();
                  } catch (Exception e) {
                      dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + e.toString());
                  }
               }
          }
     } else{
            System.err.println("**** ERROR No valid license");
            return;
       }
    }

   /**
    * Logs the active configuration; main calls it once in diagnostic mode.
    */
   static void printProperties() {
      dsiConsole.PrintOut(new Date() + "\n EPS LCDS filter " + "\n");
      dsiConsole.PrintOut(" ** Dignostic Mode = " + diagnosticMode + "\n");
      dsiConsole.PrintOut(" ** Daemon run = " + SERVER_RUN_IN_BACKGROUND + "\n");
      dsiConsole.PrintOut(" ** Server port  = " + SERVER_PORT + "\n");
      dsiConsole.PrintOut(" ** DocuSP Port = " + sendPortNo + "\n");
      dsiConsole.PrintOut(" ** Spool path = " + FILTER_SPOOL_PATH + "\n");
      dsiConsole.PrintOut(" ** Purge spool files = " + FILTER_PURGE_SPOOLED_FILES + "\n");
      dsiConsole.PrintOut(" ** Server msg path = " + SERVER_MSG_PATH + "\n");
      dsiConsole.PrintOut(" ** Max Clients = " + SERVER_MAX_CLIENTS + "\n");
      dsiConsole.PrintOut(" ** optimizeCC = " + optimizeCC + "\n");
      dsiConsole.PrintOut(" ** suppressIntFF = " + suppressIntFF + "\n");
      dsiConsole.PrintOut(" ** minRecLgth = " + minRecLgth + "\n");
      dsiConsole.PrintOut(" ** additionalOptions = " + additionalOptions + "\n");
      dsiConsole.PrintOut(" ** splitBuffer = " + splitBuffer + "\n");
      dsiConsole.PrintOut(" ** Input Trace File = " + debugTraceFileInput + "\n");
      dsiConsole.PrintOut(" ** Output Trace File = " + debugTraceFileOutput + "\n");
      dsiConsole.PrintOut("");
}


   /**
    * Maps each input byte value to the byte that is sent. Every text byte from the record builders
    * passes through it, and LcdsParse changes entry 0x5e at run time.
    */
   private static final int[] toEBCDIC =
   {
      0, 1, 2, 3, 55, 45, 46, 47, 22, 5, 37, 11, 12, 13, 14, 15, 16, 17, 18, 19,
      60, 61, 50, 38, 24, 25, 63, 39, 34, 29, 30, 31, 64, 90, 127, 123, 91, 108, 80, 125, 77, 93, 92, 78, 107, 96,
      75, 97, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 122, 94, 76, 126, 110, 111, 124, 193, 194, 195,
      196, 197, 198, 199, 200, 201, 209, 210, 211, 212, 213, 214, 215, 216, 217, 226, 227, 228, 229, 230, 231,
      232, 233, 173, 224, 189, 106, 109, 121, 129, 130, 131, 132, 133, 134, 135, 136, 137, 145, 146, 147, 148,
      149, 150, 151, 152, 153, 162, 163, 164, 165, 166, 167, 168, 169, 161, 79, 171, 172, 188, 224, 224, 224, 224,
      224, 224, 224, 224, 224, 224, 224, 224, 224, 157, 221, 220, 154, 170, 175, 159, 143, 190, 254, 253, 252,
      251, 239, 238, 237, 235, 234, 225, 223, 222, 219, 218, 207, 205, 203, 202, 186, 138, 120, 117, 116, 115,
      114, 113, 176, 177, 178, 179, 180, 181, 182, 183, 184, 89, 88, 87, 86, 85, 84, 83, 82, 81, 73, 72, 71, 70,
      69, 68, 67, 66, 65, 63, 62, 61, 60, 59, 58, 57, 56, 55, 54, 53, 52, 51, 50, 49, 48, 47, 46, 45, 44, 43, 42,
      41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15,
      14, 13, 12, 11
   };

   private static final int[] tooldEBCDIC =
   {
      0, 1, 2, 3, 55, 45, 46, 47, 22, 5, 37, 11, 12, 13, 14, 15, 16, 17, 18, 19,
      60, 61, 50, 38, 24, 25, 63, 39, 34, 29, 30, 31, 64, 90, 127, 123, 91, 108, 80, 125, 77, 93, 92, 78, 107, 96,
      75, 97, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 122, 94, 76, 126, 110, 111, 124, 193, 194, 195,
      196, 197, 198, 199, 200, 201, 209, 210, 211, 212, 213, 214, 215, 216, 217, 226, 227, 228, 229, 230, 231,
      232, 233, 74, 224, 90, 224, 109, 121, 129, 130, 131, 132, 133, 134, 135, 136, 137, 145, 146, 147, 148, 149,
      150, 151, 152, 153, 162, 163, 164, 165, 166, 167, 168, 169, 192, 79, 208, 161, 224, 224, 224, 224, 224, 224,
      224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224,
      224, 74, 224, 224, 224, 224, 224, 170, 176, 177, 91, 178, 123, 181, 224, 187, 189, 138, 224, 224, 224, 224,
      144, 224, 224, 224, 224, 224, 182, 159, 224, 188, 190, 139, 183, 184, 185, 171, 224, 121, 125, 224, 161,
      224, 224, 224, 224, 97, 224, 224, 96, 111, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224, 224,
      224, 186, 218, 234, 250, 224, 158, 224, 224, 224, 224, 224, 224, 224, 128, 155, 224, 224, 224, 224, 224,
      224, 156, 224, 224, 224, 224, 142, 224, 224, 112, 172, 89, 224, 224, 224, 224
   };

   /**
    * Opens the job's streams, waits for the output port, runs LcdsMain, then flushes and closes
    * everything and logs the byte counts.
    */
   public void run() {
      int connected = 0;

      // Every job uses the same spool file name, and FileOutputStream truncates the file, so it
      // holds only the latest job.
      String outfile = FILTER_SPOOL_PATH + PATH_SEP + "dsiSCS.in";
      try {
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filters Server " + SERVER_PORT + "->" + sendPortNo + " spawned " + getName() + " to handle connection id( " + acceptID + " )" + " \n");
         // Buffered so that mark and reset work; the overrides keep readPos in step with the
         // stream, so GetChar spools each byte once.
         readClient = new BufferedInputStream(acceptSocket.getInputStream()) {
            public synchronized void mark(int readlimit) {   // bytes read ahead are read again after reset
               markPos = readPos;
               super.mark(readlimit);
            }
            public synchronized void reset() throws IOException {
               super.reset();
               readPos = markPos;
            }
         };
         spoolFile = new BufferedOutputStream(new FileOutputStream(outfile));
         if (diagnosticMode) {
            // The trace files are likewise truncated at the start of each job.
            debugFileIn = new BufferedOutputStream(new FileOutputStream(debugTraceFileInput));
            debugFileOut = new BufferedOutputStream(new FileOutputStream(debugTraceFileOutput));
         }

          // Retries every 5 seconds with no limit, so the job waits until the output port accepts
          // a connection.
          while (connected !=1) {
            try {
               sendSocket = new Socket("localhost",sendPortNo);
               connected=1;
            } catch (UnknownHostException e) {
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " unable to connect to port " + sendPortNo + ".  Unknown Host (localhost) Exception. " + "\n");
            } catch (IOException e)  {
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " unable to connect to port " + sendPortNo + ".  IO Exception. " + "\n");
            }
            if (connected != 1) {
               try {
                  sleep(5000);   // try the DocuSP port again in 5 seconds
               } catch (InterruptedException e) {
               }
            }
          }

          socketFile = new BufferedOutputStream(sendSocket.getOutputStream());
         try {
            bytesRead = 0;
            bytesSent = 0;
            LcdsMain();

            if (diagnosticMode)
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " flushing buffers and closing files " + "\n");

            if (diagnosticMode) {
               debugFileIn.flush();
               debugFileOut.flush();
               debugFileIn.close();
               debugFileOut.close();
            }

            // Flushing sends the records still buffered before the output socket is closed.
            spoolFile.flush();
            spoolFile.close();
            socketFile.flush();
            socketFile.close();
            sendSocket.close();
            if (diagnosticMode)
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " files closed "  + "\n");
         } catch (IOException e) {
             // A failure while flushing or closing is reported with error page 1 and logged.
             errorCode = 1;
             GenerateErrorPage(errorCode);
             dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " detected an error closing files "  + "\n");
             dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT +  e.toString());
         }

         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " received " + bytesRead + " bytes from " + acceptSocket.getInetAddress() + " ( " + acceptID + " \n " +
               "    bytesSent: " + bytesSent + " \n");
            acceptSocket.close();
            // Cleared so that the next job's SendToHost opens a writer on its own socket.
            sendClient = null;
            if (diagnosticMode)
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " waiting for work " + "\n");
      } catch (IOException e) {
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " failure spawning thread " + sendPortNo + " " + "\n");
         dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + e.toString());
      } finally {
         // Closes the sockets and the spool file again on every exit path, including when opening
         // the streams failed.
         if (acceptSocket != null) {
            try {
               acceptSocket.close();
               if (sendSocket != null)
                  sendSocket.close();
               if (spoolFile != null)
                  spoolFile.close();
            } catch (Exception e1) {
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + " failure closing socket " + sendPortNo + " " + "\n");
               dsiConsole.PrintOut(new Date() + " EPS LCDS Filter Port " + SERVER_PORT + e1.toString());
            }
         }
      }
   }
}

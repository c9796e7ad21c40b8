/*
 * Holds the server's settings in one static Properties table: readConfigFile replaces the table
 * with a file's contents, and each public getter looks up its own fixed key through getString,
 * getInt or getFlag each time it is called. Values are trimmed, an absent key reads as an empty
 * string, and getInt and getFlag turn that into a default number or false, so the getters work
 * even before any file is read.
 */
package VALVOTO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class filterConfigInfo {    // server settings, read from the config file named by -f
   static Properties props = new Properties();

   public static void readConfigFile(String fileName) {
      // Replacing the table before loading means a file that cannot be read leaves every key
      // absent, not the previous file's values.
      props = new Properties();
      try {
         InputStream in = new FileInputStream(fileName);
         props.load(in);
         in.close();
      } catch (IOException e) {
         System.err.println("**** ERROR unable to read config file " + fileName + " " + e.toString());
      }
   }

   private static String getString(String key) {
      return(props.getProperty(key, "").trim());
   }

   private static int getInt(String key, int dflt) {
      String s = getString(key);
      if (s.equals(""))
         return(dflt);
      // Text that is not a number, such as "95x", makes parseInt throw NumberFormatException to
      // the caller.
      return(Integer.parseInt(s));
   }

   private static boolean getFlag(String key) {
      // Only "true", in any letter case, gives true; "yes", "1" or an absent key give false.
      return(Boolean.parseBoolean(getString(key)));
   }

   public static int getServerRecivePort()  { return(getInt("serverRecivePort", 0)); }
   public static String getserverMsgPath()  { return(getString("serverMsgPath")); }
   public static int getsendPort()          { return(getInt("sendPort", 9401)); }
   public static String getspoolPath()      { return(getString("spoolPath")); }
   public static String getadditionalOpt()  { return(getString("additionalOpt")); }
   public static int getminRecLgth()        { return(getInt("minRecLgth", 0)); }

   public static boolean diagnosticsEnabled()            { return(getFlag("diagnostics")); }
   public static boolean ServerRunInBackground()         { return(getFlag("serverRunInBackground")); }
   public static boolean purgeSpoolFiles()               { return(getFlag("purgeSpoolFiles")); }
   public static boolean optimizeCCEnabled()             { return(getFlag("optimizeCC")); }
   public static boolean splitBufferEnabled()            { return(getFlag("splitBuffer")); }
   public static boolean suppressIntFFEnabled()          { return(getFlag("suppressIntFF")); }
   public static boolean serverIconifiedConsoleEnabled() { return(getFlag("serverIconifiedConsole")); }
}

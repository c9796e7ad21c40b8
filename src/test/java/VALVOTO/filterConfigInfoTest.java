/*
 * Checks filterConfigInfo by writing small config files to a temporary folder: one sets every key,
 * and another sets only serverRecivePort and serverMsgPath, after which a missing file is read to
 * show every value falling back to its default.
 */
package VALVOTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class filterConfigInfoTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String config(String text) throws Exception {
      File f = tmp.newFile();
      Files.write(f.toPath(), text.getBytes());
      return f.getPath();
   }

   @Test
   public void everyKeyIsRead() throws Exception {
      // The spaces around "=" in the sendPort line are dropped when the file is loaded, so 9501
      // still parses.
      filterConfigInfo.readConfigFile(config("serverRecivePort=9500\nserverMsgPath=/var/log/dsi\nsendPort = 9501\n"
            + "spoolPath=/var/spool/dsi\nadditionalOpt=XYZ\nminRecLgth=12\ndiagnostics=true\n"
            + "serverRunInBackground=true\npurgeSpoolFiles=true\noptimizeCC=true\nsplitBuffer=true\n"
            + "suppressIntFF=true\nserverIconifiedConsole=true\n"));
      assertEquals(9500, filterConfigInfo.getServerRecivePort());
      assertEquals("/var/log/dsi", filterConfigInfo.getserverMsgPath());
      assertEquals(9501, filterConfigInfo.getsendPort());
      assertEquals("/var/spool/dsi", filterConfigInfo.getspoolPath());
      assertEquals("XYZ", filterConfigInfo.getadditionalOpt());
      assertEquals(12, filterConfigInfo.getminRecLgth());
      assertTrue(filterConfigInfo.diagnosticsEnabled());
      assertTrue(filterConfigInfo.ServerRunInBackground());
      assertTrue(filterConfigInfo.purgeSpoolFiles());
      assertTrue(filterConfigInfo.optimizeCCEnabled());
      assertTrue(filterConfigInfo.splitBufferEnabled());
      assertTrue(filterConfigInfo.suppressIntFFEnabled());
      assertTrue(filterConfigInfo.serverIconifiedConsoleEnabled());
   }

   /**
    * Leaves out serverRecivePort and serverMsgPath, which the callers check themselves because the
    * first file sets them.
    */
   private void assertDefaults() {
      assertEquals(9401, filterConfigInfo.getsendPort());
      assertEquals("", filterConfigInfo.getspoolPath());
      assertEquals("", filterConfigInfo.getadditionalOpt());
      assertEquals(0, filterConfigInfo.getminRecLgth());
      assertFalse(filterConfigInfo.diagnosticsEnabled());
      assertFalse(filterConfigInfo.ServerRunInBackground());
      assertFalse(filterConfigInfo.purgeSpoolFiles());
      assertFalse(filterConfigInfo.optimizeCCEnabled());
      assertFalse(filterConfigInfo.splitBufferEnabled());
      assertFalse(filterConfigInfo.suppressIntFFEnabled());
      assertFalse(filterConfigInfo.serverIconifiedConsoleEnabled());
   }

   @Test
   public void absentKeysGiveDefaults() throws Exception {
      // A line starting with # is a comment, so only two keys are set.
      filterConfigInfo.readConfigFile(config("# only the ports\nserverRecivePort=9500\nserverMsgPath=/tmp\n"));
      assertEquals(9500, filterConfigInfo.getServerRecivePort());
      assertDefaults();

      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The failure is reported on standard error, which is captured here and restored in finally.
      System.setErr(new PrintStream(out, true));
      try {
         // readConfigFile replaces the table before the failed load, so the 9500 from the first
         // file is gone and every getter returns its default.
         filterConfigInfo.readConfigFile("/no/such/dsi.cfg");
      } finally {
         System.setErr(err);
      }
      // The message names the file that could not be read.
      assertTrue(out.toString().contains("/no/such/dsi.cfg"));
      assertEquals(0, filterConfigInfo.getServerRecivePort());
      assertEquals("", filterConfigInfo.getserverMsgPath());
      assertDefaults();
   }
}

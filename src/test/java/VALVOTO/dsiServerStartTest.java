/*
 * Runs main with chosen arguments and checks only what it prints to standard error.
 */
package VALVOTO;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class dsiServerStartTest {

   private static String start(String... args) {
      PrintStream err = System.err;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Standard error is swapped for a buffer and restored in finally, and line separators become
      // \n so the expected text matches on any platform.
      System.setErr(new PrintStream(out, true));
      try {
         dsiServer.main(args);
      } finally {
         System.setErr(err);
      }
      return out.toString().replace(System.lineSeparator(), "\n");
   }

   @Test
   public void startWithoutConfigFileGivesUsage() {
      assertEquals(dsiServer.USAGE + "\n", start());
      assertEquals(dsiServer.USAGE + "\n", start("-x", "dsiServer.cfg"));
   }

   @Test
   public void startWithConfigFileChecksTheLicense() {
      // With -f, main prints the file name and stops at the licence check, since
      // FilterLicense.isValid returns false.
      assertEquals("Server config file = dsiServer.cfg\n**** ERROR No valid license\n", start("-f", "dsiServer.cfg"));
   }
}

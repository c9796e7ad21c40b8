/*
 * Drives dsiServer end to end over loopback sockets: setUp points its static paths and console at
 * a temporary folder, printJob feeds one job through a real connection and returns what the filter
 * forwards, and the byte helpers build the expected output. Records are a length in two bytes, a
 * control byte and EBCDIC data; the last tests break a connection or the printer port and check
 * that only that job is affected.
 */
package VALVOTO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs one print job as main runs it once the licence is valid: a connection
// handed to a dsiServer thread, and a socket of the test on sendPort as the printer controller.
public class dsiServerJobTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Before
   public void setUp() throws Exception {
      // These settings are static and shared by every test, so each is reset; the console has no
      // window and logs to dsi0Message.log, which later tests read back.
      dsiServer.FILTER_SPOOL_PATH = tmp.getRoot().getPath();
      dsiServer.diagnosticMode = false;
      dsiServer.debugTraceFileInput = new File(tmp.getRoot(), "dsi0filters.input.log").getPath();
      dsiServer.debugTraceFileOutput = new File(tmp.getRoot(), "dsi0filters.output.log").getPath();
      dsiServer.dsiConsole = new Console("test", true, new File(tmp.getRoot(), "dsi0Message.log").getPath());
   }

   private byte[] printJob(byte[] job) throws Exception {
      // Port 0 lets the system pick free ports, and the 10-second timeouts make a stalled filter
      // fail the test instead of hanging it.
      try (ServerSocket listen = new ServerSocket(0); ServerSocket printer = new ServerSocket(0)) {
         dsiServer.sendPortNo = printer.getLocalPort();
         printer.setSoTimeout(10000);
         Socket client = new Socket("localhost", listen.getLocalPort());
         client.getOutputStream().write(job);
         client.shutdownOutput();
         dsiServer filter = new dsiServer(listen.accept(), 1);
         filter.start();
         try (Socket docuSP = printer.accept()) {
            docuSP.setSoTimeout(10000);
            // readAllBytes returns only when the filter closes its printer connection, so this is
            // the whole forwarded job.
            byte[] out = docuSP.getInputStream().readAllBytes();
            filter.join(10000);
            client.close();
            return out;
         }
      }
   }

   private static byte[] ebcdic(String s) throws Exception {
      return s.getBytes("Cp1047");
   }

   private static byte[] bytes(int... b) {
      byte[] r = new byte[b.length];
      for (int i = 0; i < b.length; i++)
         r[i] = (byte) b[i];
      return r;
   }

   private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] p : parts)
         out.writeBytes(p);
      return out.toByteArray();
   }

   // the sockets header record that starts every forwarded job
   private static byte[] header(String job, String sender) {
      // The second byte is the record's size less four: 8 + 16 + 1 + job + 1 + sender + 1 + 4 + 8
      // is 39 plus both names, so UNKNOWN and UNKNOWN give 49 of 53 bytes.
      return concat(bytes(0, job.length() + sender.length() + 35, 0, 8, 0x31, 0, 1, 0),
            "EPS LCDS Filters".getBytes(), bytes(0), job.getBytes(), bytes(0), sender.getBytes(),
            bytes(0), "lcds".getBytes(), bytes(0, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0));
   }

   private static boolean contains(byte[] a, byte[] b) {
      for (int i = 0; i + b.length <= a.length; i++) {
         int k = 0;
         while (k < b.length && a[i + k] == b[k])
            k++;
         if (k == b.length)
            return true;
      }
      return false;
   }

   @Test
   public void shortLineDataJobIsConverted() throws Exception {
      // 0, 3 covers the control byte 1 and two EBCDIC letters; 0, 1, 0x0b is a record of its
      // control byte alone, sent after the unterminated last line too.
      assertArrayEquals(concat(header("UNKNOWN", "UNKNOWN"),
            bytes(0, 3, 1, 0xc1, 0xc2, 0, 1, 0x0b, 0, 3, 1, 0xc3, 0xc4, 0, 1, 0x0b)),
            printJob("AB\nCD".getBytes()));   // the last line has no line end
   }

   @Test
   public void lineDataCarriageControl() throws Exception {
      String line = "1234567890123456789012345678901234567890123456789";   // past the 128 bytes read ahead
      // 49 characters plus the control byte give the length 50.
      byte[] record = concat(bytes(0, 50, 1), ebcdic(line));
      assertArrayEquals(concat(header("UNKNOWN", "UNKNOWN"),
            record, bytes(0, 1, 0x0b),          // LF: space one
            record, bytes(0, 1, 0x8b),          // FF: skip to channel 1
            record,                             // lone CR: overprint
            record, bytes(0, 1, 0x0b),          // CR LF: space one
            bytes(0, 1, 0x0b)),                 // empty line
            printJob((line + "\n" + line + "\f" + line + "\r" + line + "\r\n\n").getBytes()));
   }

   @Test
   public void headerNamesTheJobAndSender() throws Exception {
      // The PHDR line gives sender then job, the reverse of header's arguments, and yields no
      // record itself.
      assertArrayEquals(concat(header("report1", "alice"), bytes(0, 3, 1, 0xc1, 0xc2, 0, 1, 0x0b)),
            printJob("PHDR:alice:report1\nAB\n".getBytes()));
   }

   @Test
   public void invalidHeaderGivesErrorPage() throws Exception {
      // Without the colon after PHDR the output starts with an error record and no header: 3 bytes
      // of length and control plus the 17 DJDE characters make the 20 bytes compared.
      byte[] out = printJob("PHDRalice:report1\nAB\n".getBytes());
      assertArrayEquals(concat(bytes(0, 82, 0x8b), ebcdic("DJDE DATA=(1,135)")),
            java.util.Arrays.copyOf(out, 20));
      assertTrue(contains(out, ebcdic("An invalid sockets header request record was encountered")));
      assertTrue(!contains(out, "EPS LCDS Filters".getBytes()));
   }

   @Test
   public void overlongLineGivesErrorPage() throws Exception {
      byte[] line = new byte[1100];
      java.util.Arrays.fill(line, (byte) 'X');
      byte[] out = printJob(concat(line, "\n".getBytes()));
      // Here the header comes first, so the 56 bytes compared are the 53 header bytes and the
      // error record's length and control byte.
      assertArrayEquals(concat(header("UNKNOWN", "UNKNOWN"), bytes(0, 82, 0x8b)),
            java.util.Arrays.copyOf(out, 56));
      assertTrue(contains(out, ebcdic("A record size has exceeded input buffer size")));
   }

   @Test
   public void commandFileDeletesFiles() throws Exception {
      byte[] label = new byte[132];
      System.arraycopy(bytes(0, 0x82, 1, 0xe6, 0x27, 0xd8, 0x81, 0xc4, 0x27), 0, label, 0, 9);   // RAD50 of FONT1 FNT
      label[130] = 0x2a;
      label[131] = (byte) 0xe5;
      // The command is upper-cased and padded to six characters in a DJDE record of 31 characters
      // plus the control byte, the comment line adds nothing, and the label follows as a record
      // whose length 130 counts its bytes after the first two.
      assertArrayEquals(concat(header("UNKNOWN", "UNKNOWN"),
            bytes(0, 32, 9), ebcdic("DJDE FILE=(FONT1 ,FNT,L,D),END;"), label),
            printJob("@CMD\n* a comment\ndel font1.fnt\n".getBytes()));
   }

   @Test
   public void resourceIsReblocked() throws Exception {
      // Every byte value from 0 to 255 appears, so any translation would show.
      byte[] resource = new byte[256];
      for (int i = 0; i < resource.length; i++)
         resource[i] = (byte) i;
      resource[4] = (byte) 0xc4;   // FNT
      resource[5] = 0x27;
      resource[127] = resource[255] = '*';
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      expected.writeBytes(concat(header("UNKNOWN", "UNKNOWN"), bytes(0, 18, 9), ebcdic("DJDE FILE=(),END;")));
      // The 256 bytes leave as two records of 130: control byte 9, 128 bytes unchanged and a
      // trailing 0x5c, after a DJDE record of 17 characters plus control byte.
      for (int r = 0; r < 2; r++) {
         expected.writeBytes(bytes(0, 130, 9));
         expected.write(resource, r * 128, 128);
         expected.write(0x5c);
      }
      assertArrayEquals(expected.toByteArray(), printJob(resource));
   }

   @Test
   public void diagnosticsTraceInputAndOutput() throws Exception {
      dsiServer.diagnosticMode = true;
      byte[] job = "PHDR:alice:report1\nAB\n".getBytes();
      byte[] out = printJob(job);
      // Diagnostics add three copies: dsiSCS.in in the spool path and the input trace hold the raw
      // job, and the output trace holds exactly what the printer socket got.
      assertArrayEquals(job, Files.readAllBytes(new File(tmp.getRoot(), "dsiSCS.in").toPath()));
      assertArrayEquals(job, Files.readAllBytes(new File(dsiServer.debugTraceFileInput).toPath()));
      assertArrayEquals(out, Files.readAllBytes(new File(dsiServer.debugTraceFileOutput).toPath()));
   }

   @Test
   public void printerPortIsTriedAgainUntilItListens() throws Exception {
      // Closing this socket leaves a port number with no listener, so the filter's first
      // connection attempt fails and is logged.
      try (ServerSocket free = new ServerSocket(0)) {
         dsiServer.sendPortNo = free.getLocalPort();
      }
      try (ServerSocket listen = new ServerSocket(0)) {
         Socket client = new Socket("localhost", listen.getLocalPort());
         client.getOutputStream().write("AB\n".getBytes());
         client.shutdownOutput();
         new dsiServer(listen.accept(), 1).start();
         while (!Files.readString(new File(tmp.getRoot(), "dsi0Message.log").toPath()).contains("unable to connect"))
            Thread.sleep(50);
         try (ServerSocket printer = new ServerSocket(dsiServer.sendPortNo)) {
            printer.setSoTimeout(10000);
            assertArrayEquals(concat(header("UNKNOWN", "UNKNOWN"), bytes(0, 3, 1, 0xc1, 0xc2, 0, 1, 0x0b)),
                  printer.accept().getInputStream().readAllBytes());
         }
         client.close();
      }
   }

   // a broken connection ends its job with one error page or message, and the server goes on
   @Test
   public void clientResetEndsOnlyItsJob() throws Exception {
      try (ServerSocket listen = new ServerSocket(0); ServerSocket printer = new ServerSocket(0)) {
         dsiServer.sendPortNo = printer.getLocalPort();
         printer.setSoTimeout(10000);
         Socket client = new Socket("localhost", listen.getLocalPort());
         Socket accepted = listen.accept();
         client.getOutputStream().write("AB\n".getBytes());
         // Linger on with a zero timeout makes close reset the connection instead of ending it
         // normally.
         client.setSoLinger(true, 0);
         client.close();
         new dsiServer(accepted, 1).start();
         String out = new String(printer.accept().getInputStream().readAllBytes(), "Cp1047");
         // A split with limit -1 keeps empty trailing parts, so two parts means exactly one
         // occurrence, as in "x MSG" or "MSG".
         assertEquals(2, out.split("A systems failure has occurred", -1).length);
      }
   }

   @Test
   public void printerResetEndsOnlyItsJob() throws Exception {
      try (ServerSocket listen = new ServerSocket(0); ServerSocket printer = new ServerSocket(0)) {
         dsiServer.sendPortNo = printer.getLocalPort();
         Socket client = new Socket("localhost", listen.getLocalPort());
         dsiServer filter = new dsiServer(listen.accept(), 1);
         filter.start();
         Socket docuSP = printer.accept();
         docuSP.setSoLinger(true, 0);
         docuSP.close();
         // The pause lets the reset arrive before the client sends data, so the failure falls on
         // the filter's output side.
         Thread.sleep(200);
         client.getOutputStream().write("AB\nCD\n".getBytes());
         client.shutdownOutput();
         filter.join(10000);
         String log = Files.readString(new File(tmp.getRoot(), "dsi0Message.log").toPath());
         assertEquals(2, log.split("error flushing sockets file", -1).length);
         client.close();
      }
   }
}

/*
 * Checks Console in both modes against a message log in a temporary folder: without a window the
 * messages only reach the file, and with one they also appear, in order, in the window's text
 * area.
 */
package VALVOTO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void backgroundConsoleLogsOnly() throws Exception {
      File log = new File(tmp.getRoot(), "dsi9400Message.log");
      Console c = new Console("Acme EPS LCDS Filters Server for Port: 9400", true, log.getPath());
      c.PrintOut("one\n");
      c.PrintOut("two\n");
      // A background console creates no frame, and the new log file holds the two messages in call
      // order.
      assertNull(c.frame);
      assertEquals("one\ntwo\n", new String(Files.readAllBytes(log.toPath())));
   }

   @Test
   public void windowShowsAndLogsMessages() throws Exception {   // needs a display: .ci/run gives it Xvfb
      File log = new File(tmp.getRoot(), "dsi9400Message.log");
      Console c = new Console("Acme EPS LCDS Filters Server for Port: 9400", false, log.getPath());
      try {
         c.PrintOut("one\n");
         c.PrintOut("two\n");
         // PrintOut hands window updates to the event thread with invokeLater, so waiting for an
         // empty task there ensures both appends have run before the text is read.
         SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
         assertEquals("Acme EPS LCDS Filters Server for Port: 9400", c.frame.getTitle());
         // The content pane's only component is the scroll pane, whose viewport shows the text
         // area.
         JScrollPane pane = (JScrollPane) c.frame.getContentPane().getComponent(0);
         assertEquals("one\ntwo\n", ((JTextArea) pane.getViewport().getView()).getText());
         assertEquals("one\ntwo\n", new String(Files.readAllBytes(log.toPath())));
      } finally {
         c.frame.dispose();
      }
   }
}

package VALVOTO;

import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Console {   // the server's message window; every message also goes to the message log
   JFrame frame = null;
   private JTextArea text = null;
   private FileWriter msgLog = null;

   public Console(String title, boolean runInBackground, String msgFile) {
      try {
         // The log is opened for appending, so a restart adds to the old messages. If it cannot be
         // opened, msgLog stays null and messages go only to the window.
         msgLog = new FileWriter(msgFile, true);
      } catch (IOException e) {
         System.err.println("**** ERROR unable to open message file " + msgFile + " " + e.toString());
      }

      if (!runInBackground) {   // a daemon has no window, only the message log
         frame = new JFrame(title);
         text = new JTextArea(25, 100);
         text.setEditable(false);
         frame.getContentPane().add(new JScrollPane(text));
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         frame.pack();
         frame.setVisible(true);
      }
   }

   /**
    * Synchronized so that one message's write and flush finish before another thread's message is
    * written to the log.
    */
   public synchronized void PrintOut(final String s) {   // called from every connection's thread
      if (msgLog != null) {
         try {
            msgLog.write(s);
            msgLog.flush();
         } catch (IOException e) {
            // A failed log write sends the message to stderr with the error, so it is not lost
            // silently.
            System.err.println(s + " " + e.toString());
         }
      }
      if (text != null) {
         // Swing components must be changed on the event thread. invokeLater queues the appends in
         // call order, so the window shows messages in the order they were printed.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               text.append(s);
               text.setCaretPosition(text.getDocument().getLength());   // keep the last message in view
            }
         });
      }
   }
}

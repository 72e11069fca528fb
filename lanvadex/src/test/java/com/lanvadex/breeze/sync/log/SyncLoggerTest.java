/*
 * Tests the CSV files that SyncLogger writes for sync changes: a main log with one line per
 * change, a -warnings file holding only warnings and errors, and the SyncResult read after close.
 * CSVFormatter's quoting is also tested on its own.
 */
package com.lanvadex.breeze.sync.log;

import static com.lanvadex.breeze.sync.model.PrincipalType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.model.Change;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncLoggerTest
{
   @TempDir
   Path dir;

   // Each line without its first (date) cell.
   private static List<String> rows(String path) throws Exception
   {
      List<String> rows = new ArrayList<>();
      for (String line : Files.readAllLines(Paths.get(path)))
      {
         // The header line loses its first cell too. A line without a comma is kept whole, because
         // indexOf gives -1.
         rows.add(line.substring(line.indexOf(',') + 1));
      }
      return rows;
   }

   @Test
   void writesBothFilesAndResult() throws Exception
   {
      SyncLogger log = new SyncLogger("job", dir.toString());
      log.log(new Change.Add.User("u1", Map.of("mail", "a@x")));
      log.log(new Change.Update.User("u1", Map.of()));
      log.log(new Change.Update.Group("g1", Set.of("u1"), null));
      log.log(new Change.Delete("g2", GROUP));
      log.log(new Change.Password.Update("u1", USER));
      log.log(new Change.None("u2", USER, "same"));
      log.log(new Change.Warning("u3", USER, "odd"));
      log.log(new Change.Warning.Error("u4", GROUP, "bad"));
      log.close();
      SyncResult r = log.getSyncResult();
      assertEquals(dir + "/job.csv", r.getMainLogPath());
      assertTrue(r.hasWarnings() && r.hasErrors());
      // Each change class maps to an event name and a one-letter type. A null removal set still
      // writes <remove/>, and a password update hides its value.
      assertEquals(List.of("Principal ID,Principal Type,Event,Detail",
            "u1,U,add,<mail>a@x</mail>", "u1,U,update,",
            "g1,G,update-members,<add><id>u1</id></add><remove/>", "g2,G,delete,",
            "u1,U,password-update,(value not displayed)", "u2,U,n-sync,same",
            "u3,U,warning,odd", "u4,G,error,bad"), rows(r.getMainLogPath()));
      assertEquals(List.of("Principal ID,Principal Type,Event,Detail",
            "u3,U,warning,odd", "u4,G,error,bad"), rows(dir + "/job-warnings.csv"));
   }

   @Test
   void formatsDetails() throws Exception
   {
      SyncLogger log = new SyncLogger("detail", dir.toString());
      // The detail is XML-escaped: <, &, ', " and > become entities, é becomes &#233;, and the
      // carriage return is dropped.
      log.log(new Change.Add.User("u1", Map.of("name", "<a&'b\"\r\u00e9>")));
      log.log(new Change.Update.Group("g1", Set.of(), Set.of("u&2")));
      // The com.lanvadex package prefixes and the line break are stripped, which leaves "Failed:
      // xy Z Q".
      log.log(new Change.Warning.Error("u1", USER,
            "com.lanvadex.breeze.sync.SyncTarget$Failed: x\r\ny com.lanvadex.airspeed.Z com.lanvadex.Q"));
      // The error names the change class and the exception; java.lang is kept, but com.lanvadex
      // prefixes are removed.
      log.logChangeException(new IllegalStateException("com.lanvadex.breeze.sync.E"),
            new Change.Delete("g2", GROUP));
      log.close();
      // Only errors were logged, so hasWarnings is false.
      assertFalse(log.getSyncResult().hasWarnings());
      assertEquals(List.of("Principal ID,Principal Type,Event,Detail",
            "u1,U,add,<name>&lt;a&amp;&apos;b&quot;&#233;&gt;</name>",
            "g1,G,update-members,<add/><remove><id>u&amp;2</id></remove>",
            "u1,U,error,Failed: xy Z Q",
            "g2,G,error,Change$Delete: java.lang.IllegalStateException: E"),
            rows(dir + "/detail.csv"));
   }

   @Test
   void quotesCellsWithCommaQuoteOrLineBreak()
   {
      LogRecord r = new LogRecord(Level.INFO, null);
      r.setParameters(new Object[] {Map.of("A", "x,y", "B", "say \"hi\"", "C", "z")});
      // Cells holding a comma or a quote are wrapped in quotes, with inner quotes doubled. z stays
      // bare, and the row ends in a newline.
      assertEquals("\"x,y\",\"say \"\"hi\"\"\",z\n",
            new CSVFormatter(new String[] {"A", "B", "C"}).format(r));
      // A record without parameters fills the Message column from its message, which is quoted
      // because of the line break.
      assertEquals("\"two\nlines\"\n",
            new CSVFormatter(new String[] {"Message"}).format(new LogRecord(Level.INFO, "two\nlines")));
   }
}

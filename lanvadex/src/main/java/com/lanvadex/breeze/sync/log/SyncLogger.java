/*
 * Writes one CSV row for each sync change through a java.util.logging Logger, using CSVFormatter
 * with the columns Date, Principal ID, Principal Type, Event and Detail. The constructor attaches
 * two appending file handlers: the main file takes records at FINE and above, and the warnings
 * file takes only WARNING and SEVERE. Each public log method turns its input into an event name,
 * an id, a type code and a detail string. All of them end in the five-argument private log, which
 * passes the values as a Map parameter and records whether a warning or error was written.
 * getSyncResult reports both paths and those flags, and close releases both files.
 */
package com.lanvadex.breeze.sync.log;

import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.model.Change;
import com.lanvadex.breeze.sync.model.PrincipalType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSV logging for changes made during sync.
 */
public class SyncLogger
{
   private static final String LOGNAME_PREFIX = SyncLogger.class.getName()+".";
   /**
    * Date is the only standard CSVFormatter field among the columns, so the formatter fills it
    * from each record's time.
    */
   private static final String FIELD_DATE = CSVFormatter.FIELD_DATE;
   private static final String FIELD_ID = "Principal ID";
   private static final String FIELD_TYPE = "Principal Type";
   private static final String FIELD_TYPE_USER = "U";
   private static final String FIELD_TYPE_GROUP = "G";
   private static final String FIELD_EVENT = "Event";
   private static final String FIELD_DETAIL = "Detail";
   private static final String[] FIELDS =
   {
      FIELD_DATE,
      FIELD_ID,
      FIELD_TYPE,
      FIELD_EVENT,
      FIELD_DETAIL,
   };
   private static final String EVENT_ADD = "add";
   private static final String EVENT_FIELD_UPDATE = "update";
   private static final String EVENT_MEMBERSHIP_UPDATE = "update-members";
   private static final String EVENT_DELETE = "delete";
   private static final String EVENT_DISABLE = "disable";
   private static final String EVENT_EXTERNALIZE = "make-external";
   private static final String EVENT_NONE = "n-sync";
   private static final String EVENT_WARNING = "warning";
   private static final String EVENT_ERROR = "error";
   private static final String EVENT_PW_RESET = "password-reset";
   private static final String EVENT_PW_UPDATE = "password-update";
   
   private static final SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS");
   private static final String CSV_EXTENSION = ".csv";
   private static final String WARNING_LOG_SUFFIX = "-warnings";
   private static final String SYNC_LOGGER = "SyncLog";
   
   private Logger out;
   private String mainLogPath, warnLogPath;
   private boolean hasWarnings = false;
   private boolean hasErrors = false;
   
   public SyncLogger(String loggerName, String logDirPath) throws IOException
   {
      // Loggers are looked up by name, so two SyncLogger objects with the same loggerName share
      // one Logger and its handlers.
      out = Logger.getLogger(LOGNAME_PREFIX+loggerName);
      // Rows go only to the handlers added here, not to any parent handlers.
      out.setUseParentHandlers( false );
      // The logger passes every level; the handlers' own levels decide which file gets a row.
      out.setLevel( Level.ALL );
      
      mainLogPath = logDirPath+"/"+loggerName+CSV_EXTENSION;
      // The second argument appends to an existing file, so repeated runs add rows to the same
      // file.
      FileHandler handler = new FileHandler(mainLogPath, true);
      // One formatter serves both handlers, so both files share columns and date format.
      CSVFormatter formatter = new CSVFormatter(FIELDS);
      formatter.setDateFormat(ISO8601);
      handler.setFormatter(formatter);
      // FINE lets the n-sync rows reach the main file; INFO, WARNING and SEVERE rows also land
      // here.
      handler.setLevel(Level.FINE);
      out.addHandler( handler );
      
      warnLogPath = logDirPath+"/"+loggerName+WARNING_LOG_SUFFIX+CSV_EXTENSION;
      try
      {
         handler = new FileHandler(warnLogPath, true);
      }
      catch (IOException e)
      {
         // The main file is released again, so a failed start leaves no handler behind.
         close();
         throw e;
      }
      handler.setFormatter(formatter);
      // Only rows logged at WARNING or SEVERE are also copied here.
      handler.setLevel(Level.WARNING);
      out.addHandler( handler );
   }
   
   public void close()
   {
      Handler[] handlers = out.getHandlers();
      for (int i = 0; i < handlers.length; i++)
      {
         Handler h = handlers[i];
         h.close();
         // Loggers are shared by name, so a later run with the same name starts without them.
         out.removeHandler(h);
      }
   }
   
   public SyncResult getSyncResult()
   {
      // The flags cover only rows logged through this object so far.
      return new SyncResult(mainLogPath, warnLogPath, hasWarnings, hasErrors);
   }
   
   // begin Change logging methods
   
   // add
   
   public void log(Change.Add.User userAdd)
   {
      // User adds carry their sync fields as element text in the detail; group adds carry no
      // detail.
      log(EVENT_ADD, userAdd.getID(), FIELD_TYPE_USER, formatFieldDetail(userAdd.getFields().getSyncFields()));
   }
   
   public void log(Change.Add.Group groupAdd)
   {
      log(EVENT_ADD, groupAdd.getID(), FIELD_TYPE_GROUP);
   }
   
   // update
   
   public void log(Change.Update.User updateUser)
   {
      log(EVENT_FIELD_UPDATE, updateUser.getID(), FIELD_TYPE_USER, formatFieldDetail(updateUser.getFields().getSyncFields()));
   }
   
   public void log(Change.Update.Group updateGroup)
   {
      // Group updates log membership changes, not field changes, under a separate event name.
      log(EVENT_MEMBERSHIP_UPDATE, updateGroup.getID(), FIELD_TYPE_GROUP, formatMembershipDetail(updateGroup.getMembers().getAddedMemberIDs(), updateGroup.getMembers().getRemovedMemberIDs()));
   }
   
   // delete
   
   public void log(Change.Delete cd)
   {
      log(EVENT_DELETE, cd.getID(), getTypeCode(cd.getType()));
   }
   
   // password
   
   public void log(Change.Password.Reset cp)
   {
      log(EVENT_PW_RESET, cp.getID(), getTypeCode(cp.getType()));
   }
   
   public void log(Change.Password.Update cp)
   {
      // Only a fixed note goes into the detail, so the new password never reaches the file.
      log(EVENT_PW_UPDATE, cp.getID(), getTypeCode(cp.getType()), "(value not displayed)");
   }
   
   // none
   
   public void log(Change.None cn)
   {
      // These rows are logged at FINE, so they reach the main file but never the warnings file,
      // and they set no flag.
      log(EVENT_NONE, cn.getID(), getTypeCode(cn.getType()), cn.getDetail(), Level.FINE);
   }
   
   // warning
   
   public void log(Change.Warning cw)
   {
      // Errors are logged at SEVERE with package prefixes stripped and line breaks removed; other
      // warnings keep their message as is, at WARNING.
      if (cw instanceof Change.Warning.Error)
      {
         log(EVENT_ERROR, cw.getID(), getTypeCode(cw.getType()), formatErrorDetail(cw.getMessage()), Level.SEVERE);
      }
      else
      {
         log(EVENT_WARNING, cw.getID(), getTypeCode(cw.getType()), cw.getMessage(), Level.WARNING);
      }
   }
   
   // end Change logging methods
   
   // begin special-case logging methods
   
   public void logSetExternal(String id, PrincipalType type)
   {
      // This row is logged at WARNING, so it marks the result as having warnings and also goes to
      // the warnings file.
      log(EVENT_EXTERNALIZE, id, getTypeCode(type), null, Level.WARNING);
   }
   
   public void logChangeException(Throwable t, Change change)
   {
      String id, type;
      // If reading the id or type throws, both columns are left blank and the error row is still
      // written.
      try
      {
         id = change.getID();
         type = getTypeCode(change.getType());
      }
      catch (Exception ex)
      {
         id = "";
         type = "";
      }
      log(EVENT_ERROR, id, type, getShortClassName(change)+": "+formatErrorDetail(t.toString()), Level.SEVERE);
   }
   
   // end special-case logging methods
   
   // begin helper methods
   
   private String getShortClassName(Object o)
   {
      // Drops the package name and its dot; for a nested class such as
      // com.lanvadex.breeze.sync.model.Change$Delete it gives Change$Delete.
      return o.getClass().getName().substring( o.getClass().getPackage().getName().length()+1 );
   }
   
   private String getTypeCode(PrincipalType type)
   {
      if (type == PrincipalType.USER)
      {
         return FIELD_TYPE_USER;
      }
      else if (type == PrincipalType.GROUP)
      {
         return FIELD_TYPE_GROUP;
      }
      else
      {
         // Any other type, including null, gives an empty type column.
         return "";
      }
   }
   
   /**
    * Each field becomes <name>value</name> in map iteration order, with the value escaped and the
    * name not. A null value gives an empty element: {mail: "a&b"} gives <mail>a&amp;b</mail>.
    */
   private String formatFieldDetail(Map fields)
   {
      StringBuilder detail = new StringBuilder();
      
      Iterator i = fields.keySet().iterator();
      while (i.hasNext())
      {
         String name = (String)i.next();
         String value = (String)fields.get(name);
         
         // This is only checked when assertions are enabled.
         assert name.indexOf(' ') == -1 : "Field names should not contain spaces";
         
         detail.append("<"+name+">");
         if (value != null)
         {
            escapeXML(value, detail);
         }
         detail.append("</"+name+">");
      }
      
      return detail.toString();
   }
   
   private String formatMembershipDetail(Set addedIDs, Set removedIDs)
   {
      StringBuilder detail = new StringBuilder();
      
      // A null or empty set gives a self-closing element, so added {a} with nothing removed gives
      // <add><id>a</id></add><remove/>.
      if (addedIDs == null || addedIDs.size() == 0)
      {
         detail.append("<add/>");
      }
      else
      {
         detail.append("<add>");
         
         Iterator i = addedIDs.iterator();
         while (i.hasNext())
         {
            String id = (String)i.next();
            detail.append("<id>");
            if (id != null)
            {
               escapeXML(id, detail);
            }
            detail.append("</id>");
         }
         
         detail.append("</add>");
      }
      
      if (removedIDs == null || removedIDs.size() == 0)
      {
         detail.append("<remove/>");
      }
      else
      {
         detail.append("<remove>");
         
         Iterator i = removedIDs.iterator();
         while (i.hasNext())
         {
            String id = (String)i.next();
            detail.append("<id>");
            if (id != null)
            {
               escapeXML(id, detail);
            }
            detail.append("</id>");
         }
         
         detail.append("</remove>");
      }
      
      return detail.toString();
   }
   
   private String formatErrorDetail(String msg)
   {
      // strip out packages for internal Exception classes
      String regex = "com\\.lanvadex\\.(breeze\\.sync\\.(SyncTarget\\$)?|airspeed\\.)?";
      // The longest matching prefix is removed, so "com.lanvadex.breeze.sync.SyncTarget$X"
      // becomes "X". A bare "com.lanvadex." prefix is also removed.
      msg = msg.replaceAll(regex, "");
      // As a further example, com.lanvadex.airspeed.Foo becomes Foo; the result then loses every
      // newline, carriage return and form feed so that it fits one cell.
      return formatSingleLine(msg);
   }
   
   private String formatSingleLine(String s)
   {
      return s.replaceAll("[\\n\\r\\f]", "");
   }
   
   private void log(String change, String id, String type)
   {
      log(change, id, type, null);
   }
   
   private void log(String change, String id, String type, String detail)
   {
      log(change, id, type, detail, Level.INFO);
   }
   
   private void log(String change, String id, String type, String detail, Level level)
   {
      // These keys match the FIELDS columns; the formatter adds the Date column.
      HashMap m = new HashMap(3);
      m.put(FIELD_ID, id);
      m.put(FIELD_TYPE, type);
      m.put(FIELD_EVENT, change);
      if (detail == null)
      {
         // A null detail becomes an empty string rather than being left out of the map.
         detail = "";
      }
      m.put(FIELD_DETAIL, detail);
      // The map travels as the record's single parameter, which CSVFormatter.format reads as its
      // value source; the null message is never a column.
      out.log(level, null, m);
      // Levels are compared by identity with the standard Level constants, so only exactly WARNING
      // or SEVERE sets a flag, and FINE and INFO set none.
      if (level == Level.WARNING)
      {
         hasWarnings = true;
      }
      if (level == Level.SEVERE)
      {
         hasErrors = true;
      }
   }
   
   /**
    * Here out is the target builder, not the logger field.
    */
   private void escapeXML(String in, StringBuilder out)
   {
      final int length = in.length();
      // Characters from 128 to 255 are replaced by the encoding held at that same index in this
      // table.
      SpecialCharInfo[] chars = UTF8Converter.getAttrCharInfo();
      
      for (int i = 0; i < length; i++)
      {
         char c = in.charAt(i);
         switch (c)
         {
            case '<':
            {
                out.append("&lt;");
                break;
            }
            case '>':
            {
                out.append("&gt;");
                break;
            }
            case '&':
            {
                out.append("&amp;");
                break;
            }
            case '\'':
            {
                out.append("&apos;");
                break;
            }
            case '"':
            {
                out.append("&quot;");
                break;
            }
            // Carriage returns are dropped; newlines and other characters below 128 pass through
            // unchanged.
            case '\r':
            {
                break;
            }
            default:
            {
                if ((c > 127) && (c < 256))
               {
                   // Latin-1 supplement chars use the encoding from the attribute char table
                   out.append(chars[c].encoding);
               }
               else
               {
                   out.append(c);
               }
            }
         }
      }
   }
   
   // end helper methods
}

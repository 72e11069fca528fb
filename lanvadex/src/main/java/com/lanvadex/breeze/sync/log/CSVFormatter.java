/*
 * Turns java.util.logging records into comma-separated rows, one per record, plus a header row of
 * labels. The column list is fixed at construction, and init decides once whether any column is
 * one of the standard record fields. For each record, format takes the column values from a Map
 * passed as the record's first parameter and overlays the standard fields read from the record
 * itself. It then escapes each value with csvFormat and joins them with commas.
 */
package com.lanvadex.breeze.sync.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVFormatter extends Formatter
{
   private static final Logger logger = LogManager.getLogger( CSVFormatter.class );
   
   public static final String FIELD_DATE = "Date";
   public static final String FIELD_LEVEL = "Level";
   public static final String FIELD_LOGGER_NAME = "LoggerName";
   public static final String FIELD_MESSAGE = "Message";
   public static final String FIELD_MILLIS = "Millis";
   public static final String FIELD_RESOURCE_BUNDLE_NAME = "ResourceBundleName";
   public static final String FIELD_SEQUENCE_NUMBER = "SequenceNumber";
   public static final String FIELD_SOURCE_CLASS_NAME = "SourceClassName";
   public static final String FIELD_SOURCE_METHOD_NAME = "SourceMethodName";
   public static final String FIELD_THREAD_ID = "ThreadID";
   /**
    * These are the ten record-derived column names; a column whose name is in this set is filled
    * from the LogRecord rather than from the caller's map.
    */
   public static final Set STANDARD_FIELDS = new HashSet(10);
   static
   {
      STANDARD_FIELDS.add(FIELD_DATE);
      STANDARD_FIELDS.add(FIELD_LEVEL);
      STANDARD_FIELDS.add(FIELD_LOGGER_NAME);
      STANDARD_FIELDS.add(FIELD_MESSAGE);
      STANDARD_FIELDS.add(FIELD_MILLIS);
      STANDARD_FIELDS.add(FIELD_RESOURCE_BUNDLE_NAME);
      STANDARD_FIELDS.add(FIELD_SEQUENCE_NUMBER);
      STANDARD_FIELDS.add(FIELD_SOURCE_CLASS_NAME);
      STANDARD_FIELDS.add(FIELD_SOURCE_METHOD_NAME);
      STANDARD_FIELDS.add(FIELD_THREAD_ID);
   }

   private String[] fields;
   /**
    * Maps column name to header text; after init every column is a key, so it also tells
    * defaultStandardFields which standard fields to fill.
    */
   private Map labels;
   private boolean hasStandardField = false;
   /**
    * Used only for the Date column; setDateFormat replaces it.
    */
   private DateFormat dateFormat = new SimpleDateFormat();

   public CSVFormatter(String[] fields)
   {
      // A fresh map is used here, so each column's header text is its own name.
      this.labels = new HashMap(fields.length);
      init(fields, this.labels);
   }

   /**
    * Columns missing from labels are added to that same map with their own name as text, so the
    * caller's map is changed.
    */
   public CSVFormatter(String[] fields, Map labels)
   {
      init(fields, labels);
   }

   private void init(String[] fields, Map labels)
   {
      this.fields = fields;
      for (int i = 0; i < fields.length; i++)
      {
         if (!labels.containsKey(fields[i]))
         {
            labels.put(fields[i], fields[i]);
         }
      }
      this.labels = labels;
      for (int i = 0; i < fields.length ; i++)
      {
         String fieldName = fields[i];
         // One match is enough to switch on the per-record standard-field fill, so the loop stops
         // there.
         if (STANDARD_FIELDS.contains(fieldName))
         {
            hasStandardField = true;
            break;
         }
      }
   }

   public String format(LogRecord record)
   {
      Map m;
      Object[] params = record.getParameters();
      // Only a Map in the first parameter supplies values; anything else leaves every non-standard
      // column blank.
      if (params != null && params.length >= 1 && params[0] instanceof Map)
      {
         m = (Map)params[0];
      }
      else
      {
         m = new HashMap();
      }
      if (hasStandardField)
      {
         // Values are written into the same map the caller passed, replacing any entries under a
         // standard field's name.
         defaultStandardFields(m, record);
      }
      StringBuilder s = new StringBuilder();
      for (int i = 0 ; i < fields.length ; i++)
      {
         String field = fields[i];
         // Map values must be Strings, since they are cast; a missing key gives an empty cell.
         // With columns Event and Detail and the map {Event: add, Detail: a,b}, the row is
         // add,"a,b" followed by a newline.
         String v = m.containsKey(field) ? (String) m.get(field) : "";
         s.append(csvFormat(v));
         if ((fields.length - 1) > i)
         {
            s.append(",");
         }
      }
      return s.toString() + "\n";
   }

   public String getHead(Handler h)
   {
      StringBuilder s = new StringBuilder();
      for (int i = 0 ; i < fields.length ; i++)
      {
         String field = fields[i];
         // The header uses the label texts, escaped the same way as values.
         s.append(csvFormat((String) labels.get(field)));
         if ((fields.length - 1) > i)
         {
            s.append(",");
         }
      }
      return s.toString() + "\n";
   }

   public void setDateFormat(DateFormat dateFormat)
   {
      this.dateFormat = dateFormat;
   }

   private void defaultStandardFields(Map m, LogRecord record)
   {
      if (labels.containsKey(FIELD_DATE))
      {
         // Date and Millis both come from the record's own timestamp: Date is formatted by
         // dateFormat, and Millis is a decimal count of milliseconds.
         m.put(FIELD_DATE, dateFormat.format(new Date(record.getMillis())));
      }
      if (labels.containsKey(FIELD_LEVEL))
      {
         m.put(FIELD_LEVEL, record.getLevel().getLocalizedName());
      }
      if (labels.containsKey(FIELD_LOGGER_NAME))
      {
         m.put(FIELD_LOGGER_NAME, record.getLoggerName());
      }
      if (labels.containsKey(FIELD_MESSAGE))
      {
         m.put(FIELD_MESSAGE, record.getMessage());
      }
      if (labels.containsKey(FIELD_MILLIS))
      {
         m.put(FIELD_MILLIS, String.valueOf(record.getMillis()));
      }
      if (labels.containsKey(FIELD_RESOURCE_BUNDLE_NAME))
      {
         // Getters that return null, such as a record without a resource bundle, leave a null
         // value that csvFormat turns into an empty cell.
         m.put(FIELD_RESOURCE_BUNDLE_NAME, record.getResourceBundleName());
      }
      if (labels.containsKey(FIELD_SEQUENCE_NUMBER))
      {
         m.put(FIELD_SEQUENCE_NUMBER, String.valueOf(record.getSequenceNumber()));
      }
      if (labels.containsKey(FIELD_SOURCE_CLASS_NAME))
      {
         m.put(FIELD_SOURCE_CLASS_NAME, record.getSourceClassName());
      }
      if (labels.containsKey(FIELD_SOURCE_METHOD_NAME))
      {
         m.put(FIELD_SOURCE_METHOD_NAME, record.getSourceMethodName());
      }
      if (labels.containsKey(FIELD_THREAD_ID))
      {
         m.put(FIELD_THREAD_ID, String.valueOf(record.getThreadID()));
      }
   }

   private String csvFormat(String v)
   {
      // A null value, from the map or from a record getter, yields an empty cell.
      if (v == null)
      {
         return "";
      }
      // A value is quoted only when it holds a comma, a double quote or a line break, and inner
      // quotes are doubled: say "hi" becomes "say ""hi""".
      if ((v.indexOf(',') != -1) || (v.indexOf('"') != -1) || (v.indexOf('\n') != -1) || (v.indexOf('\r') != -1))
      {
         v = "\"" + v.replaceAll("\"", "\"\"") + "\"";
      }
      return v;
   }
}

package com.lanvadex.breeze.sync.log;

/**
 * Character tables for writing text into XML.
 */
public class UTF8Converter
{
   private static final SpecialCharInfo[] ATTR_CHAR_INFO = new SpecialCharInfo[256];
   static
   {
      // Only the Latin-1 supplement (128..255) has entries, each its numeric character reference
      // such as "&#233;"; entries below 128 are null, since callers escape ASCII themselves.
      for (int c = 128; c < ATTR_CHAR_INFO.length; c++)
      {
         ATTR_CHAR_INFO[c] = new SpecialCharInfo("&#" + c + ";");
      }
   }
   
   /**
    * The table is indexed by character code and shared, so callers must not change it.
    */
   public static SpecialCharInfo[] getAttrCharInfo()
   {
      return ATTR_CHAR_INFO;
   }
}

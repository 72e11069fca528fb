package com.lanvadex.breeze.sync.log;

/**
 * How one character is written inside an XML attribute or text.
 */
public class SpecialCharInfo
{
   public final String encoding;
   
   public SpecialCharInfo(String encoding)
   {
      this.encoding = encoding;
   }
}

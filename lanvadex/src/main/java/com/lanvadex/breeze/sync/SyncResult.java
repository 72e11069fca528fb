package com.lanvadex.breeze.sync;

/**
 * What a sync run leaves behind: the paths of its two CSV logs and whether any warning or error
 * was logged.
 */
public class SyncResult
{
   private String mainLogPath;
   private String warnLogPath;
   private boolean hasWarnings;
   private boolean hasErrors;
   
   public SyncResult(String mainLogPath, String warnLogPath, boolean hasWarnings, boolean hasErrors)
   {
      this.mainLogPath = mainLogPath;
      this.warnLogPath = warnLogPath;
      this.hasWarnings = hasWarnings;
      this.hasErrors = hasErrors;
   }
   
   public String getMainLogPath()
   {
      return mainLogPath;
   }
   
   public String getWarnLogPath()
   {
      return warnLogPath;
   }
   
   public boolean hasWarnings()
   {
      return hasWarnings;
   }
   
   public boolean hasErrors()
   {
      return hasErrors;
   }
}

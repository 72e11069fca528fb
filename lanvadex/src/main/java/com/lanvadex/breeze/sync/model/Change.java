/*
 * Models each change a directory sync makes to a principal as a small class tree whose base holds
 * the principal's id and type. The user kinds of Add and Update fix the type to USER and carry the
 * written fields. The group kinds fix it to GROUP, and Update.Group carries the added and removed
 * member ids. Delete, the Password kinds, None and Warning take their type from the caller. No
 * class has setters, but the maps and sets are kept by reference.
 */
package com.lanvadex.breeze.sync.model;

import java.util.Map;
import java.util.Set;

/**
 * One change that a directory sync makes to a principal. Each nested kind is logged by its own
 * SyncLogger.log method.
 */
public abstract class Change
{
   private String id;
   private PrincipalType type;
   
   protected Change(String id, PrincipalType type)
   {
      this.id = id;
      this.type = type;
   }
   
   public String getID()
   {
      return id;
   }
   
   public PrincipalType getType()
   {
      return type;
   }
   
   /**
    * The user fields a sync writes, by field name.
    */
   public static class Fields
   {
      /**
       * Holds the caller's map itself, not a copy, so later changes to that map show through.
       */
      private Map<String, String> syncFields;
      
      public Fields(Map<String, String> syncFields)
      {
         this.syncFields = syncFields;
      }
      
      public Map<String, String> getSyncFields()
      {
         return syncFields;
      }
   }
   
   /**
    * The member ids a sync adds to and removes from a group; either set may be null.
    */
   public static class Members
   {
      /**
       * Stored as given, by reference, not copied.
       */
      private Set<String> addedMemberIDs;
      private Set<String> removedMemberIDs;
      
      public Members(Set<String> addedMemberIDs, Set<String> removedMemberIDs)
      {
         this.addedMemberIDs = addedMemberIDs;
         this.removedMemberIDs = removedMemberIDs;
      }
      
      public Set<String> getAddedMemberIDs()
      {
         return addedMemberIDs;
      }
      
      public Set<String> getRemovedMemberIDs()
      {
         return removedMemberIDs;
      }
   }
   
   /**
    * Abstract, so an add is always a User or a Group, each fixing its own type.
    */
   public abstract static class Add extends Change
   {
      protected Add(String id, PrincipalType type)
      {
         super(id, type);
      }
      
      public static class User extends Add
      {
         private Fields fields;
         
         public User(String id, Map<String, String> syncFields)
         {
            super(id, PrincipalType.USER);
            // Wraps the map in a new Fields; Update.User does the same.
            this.fields = new Fields(syncFields);
         }
         
         public Fields getFields()
         {
            return fields;
         }
      }
      
      public static class Group extends Add
      {
         public Group(String id)
         {
            super(id, PrincipalType.GROUP);
         }
      }
   }
   
   /**
    * Its two kinds carry different data: written fields for a user, member id changes for a group.
    */
   public abstract static class Update extends Change
   {
      protected Update(String id, PrincipalType type)
      {
         super(id, type);
      }
      
      public static class User extends Update
      {
         private Fields fields;
         
         public User(String id, Map<String, String> syncFields)
         {
            super(id, PrincipalType.USER);
            this.fields = new Fields(syncFields);
         }
         
         public Fields getFields()
         {
            return fields;
         }
      }
      
      public static class Group extends Update
      {
         private Members members;
         
         public Group(String id, Set<String> addedMemberIDs, Set<String> removedMemberIDs)
         {
            super(id, PrincipalType.GROUP);
            this.members = new Members(addedMemberIDs, removedMemberIDs);
         }
         
         public Members getMembers()
         {
            return members;
         }
      }
   }
   
   /**
    * Unlike Add and Update, a delete has no per-type subclass and takes any type.
    */
   public static class Delete extends Change
   {
      public Delete(String id, PrincipalType type)
      {
         super(id, type);
      }
   }
   
   public abstract static class Password extends Change
   {
      protected Password(String id, PrincipalType type)
      {
         super(id, type);
      }
      
      public static class Reset extends Password
      {
         public Reset(String id, PrincipalType type)
         {
            super(id, type);
         }
      }
      
      /**
       * Inside Password this name hides Change.Update, so code here that means the field update
       * must write Change.Update.
       */
      public static class Update extends Password
      {
         public Update(String id, PrincipalType type)
         {
            super(id, type);
         }
      }
   }
   
   /**
    * A principal that the sync found already in step; the detail says why.
    */
   public static class None extends Change
   {
      private String detail;
      
      public None(String id, PrincipalType type, String detail)
      {
         super(id, type);
         this.detail = detail;
      }
      
      public String getDetail()
      {
         return detail;
      }
   }
   
   public static class Warning extends Change
   {
      private String message;
      
      public Warning(String id, PrincipalType type, String message)
      {
         super(id, type);
         this.message = message;
      }
      
      public String getMessage()
      {
         return message;
      }
      
      /**
       * A change that failed; logged as an error rather than a warning.
       */
      public static class Error extends Warning
      {
         /**
          * As a subclass of Warning, an Error also passes any instanceof Warning test, so code
          * that sorts the two must check Error first; inside Warning the name Error hides
          * java.lang.Error.
          */
         public Error(String id, PrincipalType type, String message)
         {
            super(id, type, message);
         }
      }
   }
}

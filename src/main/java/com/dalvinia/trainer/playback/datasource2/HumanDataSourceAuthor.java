/*
 * Identifies a human author of data sources by the operating-system login name read when the
 * object is built, and compares and hashes by that name.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

public class HumanDataSourceAuthor implements DataSourceAuthor, Serializable
{
   /**
    * This is read once per instance; a deserialized author keeps the stored name because field
    * initializers do not run on deserialization.
    */
   private String _name = System.getProperty("user.name");
   
   static final long serialVersionUID = 9214477200359894610L;
   
   public String getName()
   {
      return _name;
   }
   
   /**
    * Compares two HumanDataSourceAuthors, returning true if they represent the
    * same author.
    */
   public boolean equals(Object other)
   {
      if (!(other instanceof HumanDataSourceAuthor))
      {
         return false;
      }
      else
      {
         return _name.equals( ( (HumanDataSourceAuthor)other )._name);
      }
   }
   
   /**
    * Returns a hash value for this HumanDataSourceAuthor.
    */
   public int hashCode()
   {
      // Mixing in the class name keeps the hash apart from the hash of the bare name.
      return getClass().getName().hashCode() ^ _name.hashCode();
   }
   
   public String toString()
   {
      return new StringBuilder("HumanDataSourceAuthor: ").append(_name).toString();
   }
}

/*
 * Lists the four credential parts of an Identity and gives uniform access to each part's data
 * source, so code can read or replace one part without naming its getter. setSource builds a new
 * SimpleIdentity from the field map with one entry changed.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.EnumMap;

public enum IdentityField
{
    USERNAME
    {
        public DataSource getSource(final Identity obj)
        {
            return obj.getUsernameSource();
        }
    },
    PASSWORD
    {
        public DataSource getSource(final Identity obj)
        {
            return obj.getPasswordSource();
        }
    },
    DOMAIN
    {
        public DataSource getSource(final Identity obj)
        {
            return obj.getDomainSource();
        }
    },
    WORKSTATION
    {
        public DataSource getSource(final Identity obj)
        {
            return obj.getWorkstationSource();
        }
    };
    
    public abstract DataSource getSource(Identity o);
    
   /**
    * Returns obj itself when ds is the very source already present (reference comparison);
    * otherwise it returns a SimpleIdentity over all present fields with this one set.
    */
   public Identity setSource(final Identity obj, final DataSource ds)
   {
      final EnumMap<IdentityField, DataSource> items = mapFields(obj);
      final DataSource prev = items.put(this, ds);
      if (prev == ds)
         return obj;
      
      return new SimpleIdentity(items);
   }
   
   /**
    * Fields whose source is null are left out of the map.
    */
   public static EnumMap<IdentityField, DataSource> mapFields(final Identity obj)
   {
      final EnumMap<IdentityField, DataSource> map = new EnumMap<>(IdentityField.class);
      for (final IdentityField f : IdentityField.values())
         {
            final DataSource src = f.getSource(obj);
            if (src != null)
               map.put(f, src);
         }
      return map;
   }
   
   /**
    * Keeps the first letter as it is in the constant name, lowercases the rest and appends the
    * suffix. For example, USERNAME with suffix Source gives UsernameSource; a null suffix counts
    * as empty.
    */
   public String toTextFactoryKey(String nameSuffix)
   {
      if(nameSuffix == null)
         nameSuffix = ""; 
      final String s = name();
      final StringBuilder result = new StringBuilder(s.length() + nameSuffix.length());
      result.append(name().toLowerCase());
      result.setCharAt(0, s.charAt(0));
      result.append(nameSuffix);
      return result.toString();
   }
}

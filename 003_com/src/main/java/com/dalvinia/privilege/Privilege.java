package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.DomainOwnershipKey;
import com.dalvinia.util.PropertyMap;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Structure defining a privilege.
 *
 */
public class Privilege implements Serializable {

   // --- PUBLIC CONSTANTS ---

   /**
    * Prefix identifying a qualifier.
    */
   public static final String QUALIFIER_KEY = ".data.";


   // --- PUBLIC METHODS ---

   /**
    * Constructor.
    * 
    * @param parent_set
    *    Parent privilege set of the privilege being defined.
    * @param name
    *    Name of the privilege.
    */
   public Privilege(PrivilegeSet parent_set, String name) {
      // Only name and parent are set here. Version, minimum version and expiration stay unset, so
      // every limit check defers to the parent set until changed.
      _parent_set = parent_set;
      _name = name;
   }

   /**
    * Constructor.
    * 
    * @param properties
    *    The properties data.
    * @param parent_set
    *    Parent privilege set of the privilege being defined.
    * @param name
    *    Name of the privilege.
    * @throws ParseException 
    *    If the expiration date does not conform to the correct format.
    */
   public Privilege(Properties properties, PrivilegeSet parent_set, String name) throws ParseException {
      // Keys are looked up as "<name>.description", "<name>.expiration", "<name>.version" and
      // "<name>.min_version". A missing key leaves the field unset, so the getters defer to the
      // parent set.
      _parent_set = parent_set;
      _name = name;

      // Read custom description (if defined).
      String value = properties.getProperty(name + "." + "description");
      if (value != null) _description = value;

      // Read custom expiration (if defined).
      value = properties.getProperty(name + "." + "expiration");
      // A malformed date throws ParseException out of the constructor. saveToProperties writes the
      // date with DateUtil.toDateString, so a saved privilege reloads only if that format parses
      // here.
      if (value != null) _expiration = DateUtil.parseSimpleDateUS(value);

      // Read custom maximum version (if defined).
      value = properties.getProperty(name + "." + "version");
      // A non-numeric value throws NumberFormatException, which is unchecked and not declared.
      if (value != null) _version = Integer.parseInt(value);

      // Read custom minimum version (if defined).
      value = properties.getProperty(name + "." + "min_version");
      if (value != null) _min_version = Integer.parseInt(value);

      // Read data values.
      String data_name_prefix = name + QUALIFIER_KEY;
      // keys() lists only this table's own entries, not the Properties defaults. Qualifiers keep
      // the full key, e.g. "pro.data.users", which is the form the getQualifier methods look up.
      // The dot after the name keeps "pro" from picking up "pro2.data." keys.
      Enumeration enumeration = properties.keys();
      while (enumeration.hasMoreElements()) {
         // Every key must be a String; any other key type fails this cast with ClassCastException.
         String key = (String)enumeration.nextElement();
         if (key.startsWith(data_name_prefix)) _qualifiers.put(key, properties.get(key));
      }
   }

   /**
    * Return the version limitation of the privilege. If the privilege does not have an explicit version
    * limitation then the version of the parent privilege set is returned.
    * 
    * @return
    *    The privilege's version limitation.
    */
   public int getVersion() {
      // -1 means no own limit, so the parent set's value applies.
      if (_version == -1) return _parent_set.getVersion();
      return _version;
   }

   /**
    * Return the minimum version limitation of the privilege. If the privilege does not have an explicit version
    * limitation then the minimum version of the parent privilege set is returned.
    * 
    * @return
    *    The privilege's minimum version limitation.
    */
   public int getMininumVersion() {
      if (_min_version == -1) return _parent_set.getMinimumVersion();
      return _min_version;
   }

   /**
    * Return the name of the privilege.
    *
    * @return
    *    The name of the privilege.
    */
   public String getName() {
      return _name;
   }

   /**
    * Return the description of the privilege.
    *
    * @return
    *    A description of the privilege. If no description has been defined {@code null} is returned.
    */
   public String getDescription() {
      // A default text found here is cached in _description, so after this call getSummary and
      // saveToProperties also see it. A text starting with the no-text marker counts as missing,
      // and the parent set's description is returned without caching.
      if (_description == null) {
         // Try to get a privilege description from the default set of privilege descriptions.
         String description = PrivilegeManager.getInstance().getPrivilegeDescription(_name);
         // _description is still null here, so this returns null.
         if (description == null) return _description;
         if (description.startsWith(TextFactory.NO_TEXT_START_MARKER)) return _parent_set.getDescription();
         _description = description;
      }
      return _description;
   }

   /**
    * Does this privilege grant privileges?
    *
    * @return
    *    {@code true} if the privilege has not expired and it has not been deactivated and it is valid for the
    *    current version.
    */
   public boolean isValid() {
      // Each check falls back to the parent set when this privilege has no own value, so a limit
      // on the set applies to every privilege in it.
      if (isObsolete()
       || isFutureRestricted()
       || isExpired()
       || ! isEnabled()
       || isDeactivated()) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Is this privilege obsoleted by the current version?
    *
    * @return
    *    {@code true} if the product version limits this privilege.
    */
   public boolean isObsolete() {
      if (_version == -1) return _parent_set.isObsolete();
      // Obsolete only once the running version is past the limit; an equal version is still valid.
      return _version < SystemProperties.getVersion();
   }

   /**
    * Is this privilege restricted by a higher minimum version?
    *
    * @return
    *    {@code true} if this privileges is restricted by a future minimum version requirement.
    */
   public boolean isFutureRestricted() {
      if (_min_version == -1) return _parent_set.isFutureRestricted();
      // A minimum equal to the running version is allowed; only a higher one restricts.
      return _min_version > SystemProperties.getVersion();
   }

   /**
    * Has the privileges expired?
    *
    * @return
    *    {@code true} if there is an expiration date set and the current date is past
    *    that expiration date.
    */
   public boolean isExpired() {
      if (_expiration == null) return _parent_set.isExpired();
      // Strict comparison: the privilege is still valid at the exact expiration instant.
      return System.currentTimeMillis() > _expiration.getTime();
   }

   /**
    * Has the privilege been deactivated?
    *
    * @return
    *    {@code true} if the parent privilege set has been deactivated.
    */
   public boolean isDeactivated() {
      return _parent_set.isDeactivated();
   }

   /**
    * Return the expiration date (if one is defined).
    *
    * @return
    *    The expiration date or {@code null} if there is no expiration date. If the privilege does not
    *    have an explicit expiration date then the expiration date of the parent privilege set is returned.
    */
   public Date getExpiration() {
      if (_expiration == null) return _parent_set.getExpiration();
      return _expiration;
   }

   /**
    * Add a qualifier to the privilege.
    *
    * @param key
    *    The identifier for the value.
    * @param value
    *    The value of the privilege qualifier.
    */
   public void addQualifier(String key, String value) {
      // The key is stored as given, while the getQualifier methods look up "<name>.data.<key>", so
      // the full key must be passed here for them to find it.
      _qualifiers.put(key, value);
   }

   /**
    * Return a qualifier for the privilege.
    *
    * @param key
    *    The identifier for the qualifier value.
    * @return
    *    The value of the qualifier or {@code null} if a qualifier value with the given identifier does not exist.
    */
   public String getQualifier(String key) {
      return (String)_qualifiers.get(_name + QUALIFIER_KEY + key);
   }

   /**
    * Return an integer qualifier for the privilege.
    *
    * @param key
    *    The identifier for the qualifier value.
    * @return
    *    The value of the qualifier, or {@code 0} if the value cannot be converted to an integer.
    * @throws IllegalArgumentException
    *    If a qualifier value with the given identifier does not exist.
    */
   public int getQualifierInt(String key) throws NumberFormatException {
      // A missing key throws IllegalArgumentException. A value that is not an int is logged and
      // read as 0, so callers cannot tell a stored "0" from bad data.
      String value = (String)_qualifiers.get(_name + QUALIFIER_KEY + key);
      if (value == null) {
         throw new IllegalArgumentException("Qualifier '" + key + "' was not found.");
      } else {
         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException e) {
            Debug.log.out("Privilege.getQualifierInt()", e);
            return 0;
         }
      }
   }

   /**
    * Return a Boolean qualifier for the privilege.
    *
    * @param key
    *    The identifier for the qualifier value.
    * @return
    *    The value of the qualifier.
    * @throws IllegalArgumentException
    *    If a qualifier value with the given identifier does not exist.
    */
   public boolean getQualifierBoolean(String key) {
      String value = (String)_qualifiers.get(_name + QUALIFIER_KEY + key);
      if (value == null) {
         throw new IllegalArgumentException("Qualifier '" + key + "' was not found.");
      } else {
         // Any value other than "true", in any letter case, reads as false.
         return Boolean.parseBoolean(value);
      }
   }

   /**
    * Return a descriptive version of the privilege describing the virtual user quantity.
    *
    * @return
    *    The description of the privilege.
    */
   public String getExtendedDescription() {
      String description = getDescription();
      if (description == null) return null;
      StringBuilder builder = new StringBuilder(description);

      // Extend the description with the number of virtual users the privilege allows.
      int users = 0;
      try {
         users = getQualifierInt("users");
      } catch (IllegalArgumentException e) {
         // There is no 'users' qualifier.
      }
      // Integer.MAX_VALUE is left out of this text, although getSummary prints it.
      if (users > 0 && users < Integer.MAX_VALUE) {
         builder.append(" (");
         builder.append(users);
         builder.append(" ");
         builder.append(TextFactory.getText("Privilege.privilege.vusers"));
         builder.append(")");
      }

      // If this is the public privilege display the public domains as well.
      if (_name.equals("public")) {
         // List the domains the public cloud privilege allows
         String domain_data = getQualifier("domains");
         // Only the public privilege lists domains, taken from its "domains" qualifier.
         if (domain_data != null) {
            DomainOwnershipConfiguration domain_configuration = new DomainOwnershipConfiguration(domain_data);
            if (domain_configuration.getNumberDomains() > 0) {
               builder.append(" (");
               boolean first = true;
               for (String domain : domain_configuration.getDomains()) {
                  if (first) {
                     first = false;
                  } else {
                     builder.append(", ");
                  }
                  builder.append(domain);
               }
               builder.append(")");
            }

            // Log the verification address of each domain ownership key.
            for (DomainOwnershipKey key : domain_configuration.getDomainOwnershipKeys()) {
               // Runs on every call, so each description build logs one line per key.
               Debug.log.out("Privilege.getExtendedDescription() - " + key.getVerifyAddress());
            }
         }
      }

      // Show the current state of the privilege.
      boolean expired = false;
      // Disabled covers this privilege's own flag and the parent set's flag.
      if (!isEnabled()) {
         builder.append(" (");
         builder.append(TextFactory.getText("Privilege.disabled"));
         builder.append(')');
      }
      if (isExpired()) {
         expired = true;
         builder.append(" (");
         builder.append(TextFactory.getText("Privilege.expired"));
         // The date may come from the parent set and may be null, so it is checked before
         // printing.
         Date expiration = getExpiration();
         if (expiration != null) {
            builder.append(' ');
            builder.append(DateUtil.toDateString(expiration));
         }
         builder.append(')');
      }
      if (isObsolete()) {
         builder.append(" (");
         builder.append(TextFactory.getText("Privilege.obsolete"));
         builder.append(')');
      }
      if (isDeactivated()) {
         builder.append(" (");
         builder.append(TextFactory.getText("Privilege.deactivated"));
         builder.append(')');
      } else if (_expiration != null && expired == false) {
         builder.append(" (");
         builder.append(TextFactory.getText("Privilege.expires"));
         builder.append(' ');
         builder.append(DateUtil.toDateString(getExpiration()));
         builder.append(')');
      }

      return builder.toString();
   }

   /**
    * Return a descriptive version of the privilege describing highlights.
    *
    * @return
    *    The description of the privilege.
    */
   public String getSummary() {
      // Only values set on this privilege itself are listed; limits inherited from the parent set
      // are not shown.
      StringBuilder builder = new StringBuilder();
      builder.append(TextFactory.getText("Privilege.summary.name"));
      builder.append(": ");
      builder.append(_name);

      // Show the number of virtual users the privilege allows.
      int users = 0;
      try {
         users = getQualifierInt("users");
      } catch (IllegalArgumentException e) {
         // There is no 'users' qualifier.
      }
      if (users > 0) {
         builder.append(" (");
         builder.append(users);
         builder.append(" ");
         builder.append(TextFactory.getText("Privilege.privilege.vusers"));
         builder.append(")");
      }
      builder.append('\n');

      // Show description.
      if (_description != null) {
         builder.append(TextFactory.getText("Privilege.summary.description"));
         builder.append(": ");
         builder.append(_description);
         builder.append('\n');
      }

      // Show the expiration date.
      if (_expiration != null) {
         builder.append(TextFactory.getText("Privilege.summary.expires"));
         builder.append(": ");
         builder.append(DateUtil.toDateStringLong(_expiration));
         builder.append('\n');
      }

      // Product version the license is valid for.
      if (_version >= 0) {
         builder.append(TextFactory.getText("Privilege.summary.version"));
         builder.append(": ");
         builder.append(getVersionDescriptor(_version));
         builder.append('\n');
      }

      // Minimum product version the license is valid for.
      if (_min_version > 0) {
         // Unlike the version above, a minimum of 0 is not printed.
         builder.append(TextFactory.getText("Privilege.summary.min_version"));
         builder.append(": ");
         builder.append(getVersionDescriptor(_min_version));
         builder.append('\n');
      }

      // List qualifiers.
      if (_qualifiers.size() > 0) {
         // Keys are printed in full, with the name and ".data." prefix, in HashMap order, which is
         // unspecified.
         Iterator iterator = _qualifiers.keySet().iterator();
         while (iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = (String)_qualifiers.get(key);
            builder.append(key);
            builder.append(" = ");
            builder.append(value);
            builder.append('\n');
         }
      }
      return builder.toString();
   }

   /**
    * Get the state of the privilege.
    *
    * @return
    *    {@code true} if the privilege is enabled.
    */
   public boolean isEnabled() {
      if (_parent_set.isEnabled() && _enabled) return true;
      return false;
   }

   /**
    * Set the state of the privilege.
    *
    * @param flag
    *    {@code true} if the privilege is to be enabled.
    */
   public void setEnabled(boolean flag) {
      _enabled = flag;
   }

   /**
    * Return a descriptive string representing the product version the privilege is valid for.
    *
    * @param version_code
    *    Version the privilege is valid for.
    * @return
    *    The descriptive string.
    */
   public static String getVersionDescriptor(int version_code) {
      // The last three digits form the final field and the digit before them the middle one, e.g.
      // 10203 gives "1.0.203" and 123456 gives "12.3.456". A four-digit code is padded once: 5001
      // gives "0.5.001". Three digits give ".0.123" for 123. With fewer digits the second insert
      // index goes negative and throws StringIndexOutOfBoundsException.
      StringBuilder builder = new StringBuilder();
      builder.append(version_code);
      if (builder.length() < 5) builder.insert(0, "0");
      int index = builder.length() - 3;
      builder.insert(index, ".");
      builder.insert(index - 1, ".");
      return builder.toString();
   }

   /**
    * Return a short descriptive string representing the product version the privilege is valid for.
    *
    * @param version_code
    *    Version the privilege is valid for.
    * @return
    *    The descriptive string.
    */
   public static String getShortVersionDescriptor(int version_code) {
      // Only the first two fields are kept: 10203 gives "1.0", 123456 gives "12.3", 5001 gives
      // "0.5". After the dot goes in, the middle digit sits at index, so deleting from index + 1
      // drops the rest.
      StringBuilder builder = new StringBuilder();
      builder.append(version_code);
      if (builder.length() < 5) builder.insert(0, "0");
      int index = builder.length() - 3;
      builder.insert(index - 1, ".");  // Insert almost last deliminator
      builder.delete(index + 1, builder.length());  // Trim off end
      return builder.toString();
   }

   /**
    * Save the privilege in a <I>PropertyMap</I> object.
    *
    * @param properties
    *    The <I>PropertyMap</I> object to save the privilege in.
    */
   public void saveToProperties(PropertyMap properties) {
      properties.setString(_name + "." + "description", _description);
      if (_expiration != null) properties.setString(_name + "." + "expiration", DateUtil.toDateString(_expiration));
      if (_version >= 0) properties.setString(_name + "." + "version", Integer.toString(_version));
      String data_name_prefix = _name + QUALIFIER_KEY;
      Iterator iterator = _qualifiers.keySet().iterator();
      while (iterator.hasNext()) {
         Object key = iterator.next();
         properties.setString(data_name_prefix + key.toString(), _qualifiers.get(key).toString());
      }
   }


   // --- PROTECTED DATA ---

   /**
    * The name of the privilege.
    */
   protected String _name = null;

   /**
    * The parent privilege set.
    */
   protected PrivilegeSet _parent_set = null;


   // --- PRIVATE DATA ---

   /**
    * The expiration date of the privilege (may be {@code null} indicating it never expires).
    */
   private Date _expiration = null;

   /**
    * The product version the privileges are valid for.
    */
   private int _version = -1;

   /**
    * The minimum product version the privileges are valid for.
    */
   private int _min_version = -1;

   /**
    * A description of the privilege (may be {@code null}).
    */
   private String _description = null;

   /**
    * Is the privilege enabled?
    */
   private boolean _enabled = true;

   /**
    * Hash map of qualifiers associated with the privilege grant.
    */
   private HashMap _qualifiers = new HashMap();


   // --- STATIC VARIABLES ---

   /**
    * Serialization ID.
    */
   private static final long serialVersionUID = -6371927973591843709L;
}

// end of file

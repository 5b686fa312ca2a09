/*
 * Decides which hostnames in a fixed set should be selected, grouping them under shared parent
 * domains and suggesting a selection from DNS results, licensed domains, a primary hostname and
 * stored include/exclude preferences. The constructor parses the names, builds groups with
 * createGroups and runs autoconfigure; setPrimaryHostname and load rerun autoconfigure, while
 * setSelection edits the selection and preferences directly without rerunning it. Automatic
 * selection happens only when the original selections already cover every hostname; otherwise the
 * original selections are used as they are. Resolved addresses are kept in a static cache shared
 * by all instances, filled by buildDNSTable before relations are computed. store and load carry
 * choices through Properties as include/exclude values.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.Debug;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.PrivilegeManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostnamePreferences
{
   /**
    * Groups are computed once from the initial names and never rebuilt, so _hostnames and _groups
    * stay fixed for the life of the object.
    */
   public HostnamePreferences(Collection<String> hostnames, Collection<String> original_selections)
   {
      _hostnames          = parseAll(hostnames);
      _original_selections = parseAll(original_selections);
      _groups             = createGroups(_hostnames);

      autoconfigure();
   }

   /**
    * True only in auto mode (original selections cover every hostname) while at least one hostname
    * still has no known preference, either loaded or promoted by autoconfigure.
    */
   public boolean needsPreferredHostname()
   {
      return _original_selections.containsAll(_hostnames) && _known_preferences.containsAll(_hostnames) == false;
   }

   /**
    * Explicit preferences outrank the computed selection: -1 for a stored exclude, 2 for a stored
    * include, 1 for merely selected, 0 otherwise; the string is parsed as an ungrouped name, so it
    * never matches a group entry.
    */
   public int primaryHostnameLikelihoodHint(String h)
   {
      if (_preferred_excludes.contains(new Hostname(h))) return(-1);
      if (_preferred_includes.contains(new Hostname(h))) return(2);
      else if (_selected.contains(new Hostname(h))) return(1);
      else return(0);
   }

   /**
    * Rebuilds _selected from scratch and must follow any change to preferences or the primary
    * name; DNS lookups come first because related() and includeByDefault() read the shared cache.
    */
   public void autoconfigure()
   {
      _selected.clear();

      // If selections include anything that hasn't yet been seen, all bets are off (no auto-selection takes place).
      if (_original_selections.containsAll(_hostnames) == false)
      {
         _selected.addAll(_original_selections);
         return;
      }

      // May wait up to one second for lookups; names still unresolved have no cache entry, so
      // their relations fall back to comparing labels.
      buildDNSTable(_hostnames);

      Map<Hostname, Integer> net_groupings = new HashMap<Hostname, Integer>();
      Collection<Hostname> includes = new ArrayList<Hostname>();
      Collection<Hostname> excludes = new ArrayList<Hostname>();

      // Repeats whenever a hostname is promoted to a known preference, since that can turn other
      // hostnames' counts into Integer.MAX_VALUE; it ends because each promotion needs a hostname
      // not yet in _known_preferences, which only grows.
      boolean update = true;
      while (update)
      {
         update = false;
         net_groupings.clear();
         includes.clear();
         excludes.clear();

         for (Hostname h : _hostnames)
         {
            int inc_relation = countRelations(h, _preferred_includes);
            int exc_relation = countRelations(h, _preferred_excludes);
            // Stays 0 when the hostname lands in neither list, such as equal counts without a
            // default-include, so it does not move its group's tally.
            int grouping = 0;

            // Ties fall back to includeByDefault (site-local or loopback address, or a licensed
            // domain); the primary hostname and anything even probably related to it are included
            // in this pass whatever the counts, though a group majority below can still move them.
            if (inc_relation > exc_relation
               || inc_relation == exc_relation && h.includeByDefault()
               || h.equals(_primary_hostname)
               || h.related(_primary_hostname) != RelationshipCertainty.NONE)
            {
               includes.add(h);
               grouping = 1;

               // Since we've hit the optimal choice, we might as well accept it.
               if (inc_relation == Integer.MAX_VALUE)
               {
                  if (_known_preferences.contains(h) == false)
                  {
                     _known_preferences.add(h);
                     _preferred_includes.add(h);
                     update = true;
                  }
               }

            }
            else if (exc_relation > inc_relation)
            {
               excludes.add(h);
               grouping = -1;

               // Same as above.
               if (exc_relation == Integer.MAX_VALUE)
               {
                  if (_known_preferences.contains(h) == false)
                  {
                     _known_preferences.add(h);
                     _preferred_excludes.add(h);
                     update = true;
                  }
               }
            }

            // Walk up to the outermost group containing this hostname.
            Hostname parent = h;
            // Votes go to the outermost enclosing group only, so nested groups get no tally and
            // are skipped below.
            while (getGroupedParent(parent) != null)
            {
               parent = getGroupedParent(parent);
            }
            // A hostname outside every group keeps parent equal to itself, an ungrouped name that
            // _groups never contains.
            if (_groups.contains(parent))
            {
               if (net_groupings.containsKey(parent) == false)
                  net_groupings.put(parent, 0);
               net_groupings.put(parent, net_groupings.get(parent) + grouping);
            }
         }
      }

      // Figure out which groups have a positive grouping (mostly includes) and which have a negative grouping (mostly excludes).
      for (Hostname g : _groups)
      {
         if (net_groupings.get(g) == null)
            continue;

         // The group's majority replaces each member's own decision: votes 1, 1 and -1 give a
         // tally of 1 and move all three members into includes, while a tally of 0 leaves every
         // member in neither list.
         for (Hostname h : getSubdomainsOf(_hostnames, g))
         {
            includes.remove(h);
            excludes.remove(h);
            if (net_groupings.get(g) > 0)
               includes.add(h);
            else if (net_groupings.get(g) < 0)
               excludes.add(h);
         }
      }

      // The order matters: group results first, then explicit preferences overriding them, then
      // the primary hostname added whatever the preferences say; getSelection() later reports only
      // members of _hostnames.
      _selected.addAll(includes);
      _selected.removeAll(excludes);

      // Do this last as an important hint to the user.
      _selected.addAll(_preferred_includes);
      _selected.removeAll(_preferred_excludes);

      // Standard hint for primary hostnames.
      _selected.add(_primary_hostname);
   }

   public Hostname getGroupedParent(Hostname h)
   {
      while (h.length() > 0)
      {
         h = h.getDirectParent();
         if (_groups.contains(h))
            return h;
      }
      return null;
   }

   /**
    * Only auto mode can report anything as unfamiliar: a name is unfamiliar when it has no known
    * preference, no relation to the primary and no default-include, and a group is unfamiliar when
    * any hostname under it is.
    */
   public boolean isUnfamiliar(Hostname h)
   {
      if (_original_selections.containsAll(_hostnames) == false)
         return false;
      else if (_known_preferences.contains(h))
         return false;
      else if (_primary_hostname != null && _primary_hostname.related(h) != RelationshipCertainty.NONE)
         return false;
      else if (h.includeByDefault())
         return false;
      else if (_groups.contains(h))
      {
         // These children come from _hostnames and are ungrouped, so they never match _groups and
         // the recursion goes only one level deep.
         for (Hostname child : getSubdomainsOf(_hostnames, h))
         {
            if (isUnfamiliar(child))
               return true;
         }
         return false;
      }
      else
         return true;
   }

   /**
    * A group reads as selected when any hostname beneath it is selected; a plain hostname reads
    * _selected directly.
    */
   public boolean getSelection(Hostname h)
   {
      if (_groups.contains(h))
      {
         for (Hostname child : getSubdomainsOf(_hostnames, h))
         {
            if (h.equals(child))
               continue;
            if (getSelection(child))
               return true;
         }
      }

      return _selected.contains(h);
   }

   /**
    * True for a group when some but not all hostnames beneath it are selected; false for a plain
    * hostname.
    */
   public boolean hasMixedChildSelections(Hostname h)
   {
      if (_groups.contains(h))
      {
         Set<Hostname> subdomains = getSubdomainsOf(_hostnames, h);

         if (_selected.containsAll(subdomains))
            return false;
         if (getSelection(h))
            return true;
      }
      return false;
   }

   /**
    * Stores the choice both in _selected and as an explicit preference, so in auto mode the next
    * autoconfigure keeps it; a group passes the choice down to every hostname beneath it. Neither
    * autoconfigure nor _known_preferences is touched.
    */
   public void setSelection(Hostname h, boolean selected)
   {
      if (_hostnames.contains(h))
      {
         if (selected)
         {
            _selected.add(h);
            _preferred_includes.add(h);
            _preferred_excludes.remove(h);
         }
         else
         {
            _selected.remove(h);
            _preferred_includes.remove(h);
            _preferred_excludes.add(h);
         }
      }

      if (_groups.contains(h))
      {
         for (Hostname child : getSubdomainsOf(_hostnames, h))
            setSelection(child, selected);
      }
   }

   /**
    * Filtering on _hostnames drops the primary hostname when it was not one of the original names.
    */
   public Set<String> getSelection()
   {
      Set<String> out = new HashSet<String>();

      for (Hostname h : _selected)
      {
         if (_hostnames.contains(h))
            out.add(h.toString());
      }

      return out;
   }

   /**
    * The complement of getSelection() within _hostnames; store() writes the two sets as include
    * and exclude.
    */
   public Set<String> getInverseSelection()
   {
      Set<String> out = new HashSet<String>();

      for (Hostname h : _hostnames)
      {
         if (_selected.contains(h) == false && _hostnames.contains(h))
            out.add(h.toString());
      }

      return out;
   }

   public Set<Hostname> getHostnames()
   {
      return Collections.unmodifiableSet(_hostnames);
   }

   public Set<Hostname> getGroups()
   {
      return Collections.unmodifiableSet(_groups);
   }

   /**
    * Groups, plus hostnames that sit under no group, form the root level; the result is a fresh
    * copy wrapped read-only.
    */
   public Set<Hostname> getTopLevelElements()
   {
      Set<Hostname> out = new HashSet<Hostname>(_groups);
      out.addAll(_hostnames);

      Iterator<Hostname> i = out.iterator();
      while (i.hasNext())
      {
         Hostname h = i.next();

         if (getGroupedParent(h) != null)
            i.remove();
      }

      return Collections.unmodifiableSet(out);
   }

   public Set<Hostname> getChildren(Hostname h)
   {
      Set<Hostname> out = getSubdomainsOf(_groups, h);
      out.addAll(getSubdomainsOf(_hostnames, h));

      Iterator<Hostname> i = out.iterator();
      while (i.hasNext())
      {
         Hostname child = i.next();

         if (h.equals(getGroupedParent(child)) == false)
            i.remove();
      }

      return Collections.unmodifiableSet(out);
   }

   /**
    * Reruns autoconfigure, so the primary and hostnames related to it enter the selection right
    * away.
    */
   public void setPrimaryHostname(String h)
   {
      _primary_hostname = new Hostname(h);
      autoconfigure();
   }

   /**
    * Writes one property per hostname, keyed by its text, into the given Properties or a new one;
    * other keys already present are left alone.
    */
   public Properties store(Properties props)
   {
      if (props == null)
         props = new Properties();

      for (String h : getSelection())
         props.setProperty(h, INCLUDE);

      for (String h : getInverseSelection())
         props.setProperty(h, EXCLUDE);

      return(props);
   }

   /**
    * Replaces all preferences and the known set with the stored ones, then reruns autoconfigure.
    */
   public void load(Properties props)
   {
      _preferred_includes.clear();
      _preferred_excludes.clear();

      Enumeration<?> enumeration = props.propertyNames();
      while (enumeration.hasMoreElements())
      {
         String name = (String) enumeration.nextElement();
         Hostname h = new Hostname(name);
         String value = props.getProperty(name).toLowerCase();

         boolean include;
         // Matching runs both ways after lower-casing, so "Include", "INC" and "include-all" all
         // count as include; values that fit neither word are logged and skipped.
         if (value.startsWith(INCLUDE) || INCLUDE.startsWith(value))
            include = true;
         else if (value.startsWith(EXCLUDE) || EXCLUDE.startsWith(value))
            include = false;
         else
         {
            Debug.log.out("HierarchicalHostnameSelector: didn't understand '" + value + "'");
            continue;
         }

         if (include)
            _preferred_includes.add(h);
         else
            _preferred_excludes.add(h);
      }

      // Every loaded preference becomes known, which lets countRelations return Integer.MAX_VALUE
      // for definite matches to it; names promoted by an earlier autoconfigure are dropped.
      _known_preferences.clear();
      _known_preferences.addAll(_preferred_includes);
      _known_preferences.addAll(_preferred_excludes);

      autoconfigure();
   }

   private final Set<Hostname> _hostnames;
   private final Set<Hostname> _groups;
   private final Set<Hostname> _selected = new HashSet<Hostname>();
   /**
    * When this covers every hostname the object is in auto mode; otherwise it becomes the
    * selection as it stands.
    */
   private Set<Hostname> _original_selections = new HashSet<Hostname>();
   private Hostname _primary_hostname = null;
   
   /**
    * Explicit choices from load() or setSelection(), plus promotions made by autoconfigure;
    * applied after group results.
    */
   private final Set<Hostname> _preferred_includes  = new HashSet<Hostname>();
   private final Set<Hostname> _preferred_excludes = new HashSet<Hostname>();
   /**
    * Preferences treated as certain: a definite relation to one of them decides a hostname
    * outright in countRelations.
    */
   private final Set<Hostname> _known_preferences = new HashSet<Hostname>();

   /**
    * Static, so every instance shares it, and written from worker threads, hence the synchronized
    * map; failed lookups get no entry and are retried on the next build.
    */
   private static Map<Hostname, InetAddress[]> DNS_TABLE = Collections.synchronizedMap(new HashMap<Hostname, InetAddress[]>());
   private static final String INCLUDE = "include";
   private static final String EXCLUDE = "exclude";

   /**
    * Submits one task per uncached name to a cached thread pool so lookups run in parallel, waits
    * at most one second, then shutdownNow interrupts the tasks still running.
    */
   private static void buildDNSTable(Set<Hostname> all)
   {
      ExecutorService e = Executors.newCachedThreadPool();

      for (Hostname h : all)
      {
         if (DNS_TABLE.containsKey(h))
            continue;
         else
         {
            e.submit(new Runnable() {
               public void run()
               {
                  try
                  {
                     InetAddress[] out = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(h.toString());
                     DNS_TABLE.put(h, out);
                  }
                  catch (Exception ee)
                  {
                     Debug.log.out("DNS resolution failure - ", ee);
                  }
               }
            });
         }
      }

      e.shutdown();

      try
      {
         e.awaitTermination(1, TimeUnit.SECONDS);
      }
      catch (Exception ex)
      {
         // Do nothing.
      }

      e.shutdownNow();
   }

   /**
    * Counts definite or probable relations, returning Integer.MAX_VALUE at once for a definite
    * relation to a known preference; a definite relation to a preference that is not known falls
    * through to default and counts 1, so one probable relation plus one such relation give 2.
    */
   private int countRelations(Hostname h, Collection<Hostname> others)
   {
      int out = 0;
      for (Hostname other : others)
      {
         switch (h.related(other))
         {
         case NONE:
            continue;
         case DEFINITE:
            if (_known_preferences.contains(other))
               return Integer.MAX_VALUE;
         default:
            break;
         }

         ++out;
      }
      return out;
   }

   public static Set<Hostname> parseAll(Collection<String> hostnames)
   {
      HashSet<Hostname> out = new HashSet<Hostname>();
      for (String hostname : hostnames)
         out.add(new Hostname(hostname));
      return out;
   }

   public static Set<Hostname> getSuperdomainsOfLength(Collection<Hostname> hostnames, int length)
   {
      HashSet<Hostname> out = new HashSet<Hostname>();
      for (Hostname domain : hostnames)
      {
         if (domain.length() < length)
            continue;

         out.add(new Hostname(Arrays.copyOfRange(domain._value, domain.length() - length, domain.length()), true));
      }
      return out;
   }

   public static Set<Hostname> getSubdomainsOf(Collection<Hostname> hostnames, Hostname h)
   {
      HashSet<Hostname> out = new HashSet<Hostname>();
      for (Hostname hostname : hostnames)
      {
         if (hostname.length() < h.length()) continue;

         boolean failed = false;
         for (int i = 0; i < h.length(); ++i)
         {
            if (h._value[h.length() - 1 - i].equals(hostname._value[hostname.length() - 1 - i]) == false)
            {
               failed = true;
               break;
            }
         }

         if (failed == false)
            out.add(hostname);
      }
      out.remove(new Hostname(h._value, false));
      return out;
   }

   /**
    * Scans suffix lengths from longest to shortest; a suffix becomes a group when its text is
    * longer than six characters and it covers at least three entries.
    */
   public static Set<Hostname> createGroups(Collection<Hostname> hostnames)
   {
      int min_domain_length = "org.uk".length();

      HashSet<Hostname> out = new HashSet<Hostname>();
      HashSet<Hostname> hostnames_remaining = new HashSet<Hostname>(hostnames);

      // Work from the most specific to the least specific.
      int longest_length = 0;

      for (Hostname hostname : hostnames)
         longest_length = Math.max(hostname.length(), longest_length);

      for (int i = longest_length; i > 0; --i)
      {
         for (Hostname domain : getSuperdomainsOfLength(hostnames, i))
         {
            Set<Hostname> hosts = getSubdomainsOf(hostnames_remaining, domain);

            // If the direct parent of this domain is a short suffix, count one additional subdomain for length considerations.
            int children = hosts.size() + (domain.length() > 1 && domain.getDirectParent().toString().length() <= min_domain_length ? 1 : 0);

            // A suffix whose parent text has six characters or fewer, such as com or org.uk, gets
            // one extra count: a.example.com and b.example.com give example.com 2 + 1 = 3, enough
            // for a group, while com itself is too short to qualify.
            if (domain.toString().length() > min_domain_length && children >= 3)
            {
               out.add(domain);
               // Swapping the members for the group means shorter suffixes count the whole group
               // as a single entry.
               hostnames_remaining.add(domain);
               hostnames_remaining.removeAll(hosts);
            }
         }
      }
      return out;
   }

   public static enum RelationshipCertainty
   {
      DEFINITE,
      PROBABLE,
      NONE
   };

   /**
    * Labels are stored left to right, so comparisons that walk the domain tree index from the end
    * of _value.
    */
   public static class Hostname implements Comparable<Hostname>
   {
      public Hostname(String hostname)
      {
         if (hostname == null)
            hostname = "";
         
         if (hostname.matches("[\\d\\.:\\[\\]]+"))
            _value = new String[] { hostname };
         else
            _value = hostname.split("\\.");
      }

      public Hostname(String[] split, boolean group)
      {
         _value   = split;
         _grouped = group;
      }

      /**
       * The grouped flag is part of identity, so a group and a hostname with the same labels are
       * separate set entries; hashCode negates for groups and stays consistent with equals.
       */
      @Override
      public boolean equals(Object obj)
      {
         if (obj == null)
            return false;
         if (this.getClass().equals(obj.getClass()) == false)
            return false;
         else
            return Arrays.equals(this._value, ((Hostname) obj)._value) && this._grouped == ((Hostname) obj)._grouped;
      }

      @Override
      public int hashCode()
      {
         return Arrays.hashCode(_value) * (_grouped ? -1 : 1);
      }

      /**
       * Drops the leftmost label and marks the result grouped so it can be looked up in _groups; a
       * one-label name yields a parent with no labels, and only that parent returns null here.
       */
      public Hostname getDirectParent()
      {
         if (_value.length == 0)
            return null;
         return new Hostname(Arrays.copyOfRange(_value, 1, _value.length), true);
      }

      public int length()
      {
         return _value.length;
      }

      @Override
      public String toString()
      {
         StringBuilder out = new StringBuilder();

         boolean first = true;
         for (String s : _value)
         {
            if (first == false)
               out.append(".");
            out.append(s);
            first = false;
         }
         return out.toString();
      }

      /**
       * Names with the same primary name stay together; among them, labels compare from the right,
       * the longer name sorts first when one is a suffix of the other, and a plain hostname sorts
       * before a group with the same labels.
       */
      public int compareTo(Hostname rhs)
      {
         // Sort first on the primary name.  If these differ, the consumer is
         // probably more interested in grouping by key-domain than considering overall length.
         int out = primaryName().compareTo(rhs.primaryName());
         if (out != 0)
            return out;

         // Now sort on the full name.
         for (int i = 0; i < this.length() && i < rhs.length(); ++i)
         {
            out = this._value[this._value.length - 1 - i].compareTo(rhs._value[rhs._value.length - 1 - i]);
            if (out != 0)
               return out;
         }

         int diff = rhs.length() - this.length();
         if (diff != 0)
            return diff;

         if (this._grouped == rhs._grouped)
            return 0;
         else if (this._grouped)
            return 1;
         else
            return -1;
      }

      /**
       * True when any cached address is site-local or loopback; an unresolved name goes straight
       * to the licence check.
       */
      public boolean includeByDefault()
      {
         InetAddress[] addresses = DNS_TABLE.get(this);

         if (addresses != null)
         {
            for (InetAddress address : addresses)
            {
               if (address.isSiteLocalAddress() || address.isLoopbackAddress())
               {
                  return true;
               }
            }
         }

         return isSpecificallyLicensed();
      }

      /**
       * Walks from the full name through each parent, so a.b.example.com tries a.b.example.com,
       * b.example.com, example.com and com; denied access or no configuration gives false.
       */
      public boolean isSpecificallyLicensed()
      {
         DomainOwnershipConfiguration config;
         try
         {
            config = PrivilegeManager.getInstance().getDomainOwnershipConfiguration(26, false);
         }
         catch (PrivilegeDeniedException e)
         {
            return false;
         }
         if (config == null)
            return false;

         Set<String> licensed_domains = config.getDomains();

         Hostname probe = this;

         do
         {
            if (licensed_domains.contains(probe.toString()))
               return true;
         }
         while ((probe = probe.getDirectParent()) != null);

         return false;
      }

      private RelationshipCertainty related(Hostname other)
      {
         if (other == null)
            return RelationshipCertainty.NONE;
         if (Arrays.equals(this._value, other._value))
            return RelationshipCertainty.DEFINITE;
         InetAddress[] as = DNS_TABLE.get(this);
         InetAddress[] bs = DNS_TABLE.get(other);
         if (as != null && bs != null)
         {
            for (InetAddress a : as)
            {
               for (InetAddress b : bs)
               {
                  if (a.equals(b))
                     return RelationshipCertainty.DEFINITE;
               }
            }
         }

         for (int i = 0; i < this._value.length && i < other._value.length; i++)
         {
            if (this._value[this._value.length - 1 - i].equals(other._value[other._value.length - 1 - i]) == false)
            {
               if (this.toString().contains(other.primaryName()) || other.toString().contains(this.primaryName()))
                  return RelationshipCertainty.PROBABLE;
               else
                  return RelationshipCertainty.NONE;
            }
         }

         return RelationshipCertainty.DEFINITE;
      }

      String primaryName()
      {
         for (String suffix : PRIMARY_RECOGNIZERS)
         {
            Pattern pattern = Pattern.compile(suffix);
            Matcher matcher = pattern.matcher(toString());

            if (matcher.matches())
               return matcher.group(1);
         }

         if (_value.length == 0)
            return "";
         if (_value.length == 1)
            return _value[0];
         if (_value.length == 2)
            return _value[0];

         if (_value[_value.length - 3].length() > _value[_value.length - 2].length())
            return _value[_value.length - 3];
         else
            return _value[_value.length - 2];
      }
      
      /**
       * True for names built as group candidates or parents, never for names parsed from strings.
       */
      boolean   _grouped = false;
      String [] _value;
   }
   
   /**
    * Captures the label just before one of the listed suffixes and needs at least one label in
    * front of it, so example.com alone does not match and uses the fallback.
    */
   private final static String [] PRIMARY_RECOGNIZERS = new String [] { ".+?\\.([^\\.]+?)\\.(com|net|org|biz|co\\.uk|name)" };
}

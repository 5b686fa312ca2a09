/*
 * Static helpers that walk trees of data sources, where a CompoundDataSource exposes its children
 * through getReferences. They answer which nodes are of a given type, which user variables are
 * read, whether one source reaches another, and who authored a source. The collecting overloads
 * fill a caller-supplied collection and return true only when they added something new, so results
 * from many roots can be ORed together. Test cases and actor lists are reduced to their data
 * sources and fed into the same recursion. The authorship checks pair dataSourceIterator's walk
 * with per-node author resolution.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DataSourceAnalyzer {

  /**
   * Returns every node of the tree rooted at ds, ds included, that is an instance of type; a null
   * ds yields an empty set because neither isInstance nor instanceof accepts null.
   */
  public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType (
                                                     DataSource ds,
                                                     Class<T> type) {
    HashSet<T> found = new HashSet<T> ();
    findReferencedDataSourcesOfType (ds, type, found);
    return found;
  }

  public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType (
                                                     Collection<? extends DataSource> sources,
                                                     Class<T> type) {
    HashSet<T> found = new HashSet<T> ();
    for (DataSource src : sources)
      findReferencedDataSourcesOfType (src, type, found);
    return found;
  }

  public static <Implementation extends IDataSourceAssembler, T extends DataSource<Implementation>> boolean findReferencedDataSourcesOfType (
                                                                                                               DataSource<Implementation> ds, 
                                                                                                               Class<T> type,
                                                                                                               Collection<? super T> results) {
    boolean result = false;
    // A matching node that was already in results makes the method return without visiting its
    // children, so a subtree shared by several parents is not walked twice once its root matched;
    // non-matching nodes are still descended into, since they may hide matches.
    if (type.isInstance(ds)) {
      result = results.add (type.cast(ds));
      if (!result) {
        return false; // already added
      }
    }

    if (ds instanceof CompoundDataSource) {
      for (DataSource<Implementation> child : (Collection<DataSource<Implementation>>)((CompoundDataSource)ds).getReferences())
        result |= findReferencedDataSourcesOfType (child, type, results);
    }

    return result;
  }

  public static <T extends DataSource> Set<T> findReferencedDataSourcesOfType (HTTPTestCase testcase, Class<T> type) {
    Set<T> results = new HashSet<T> ();
    findReferencedDataSourcesOfType (testcase, type, results);
    return results;
  }

  /**
   * Scans the sources behind every IdentityField of each non-null identity, then the request
   * source, filters, extractors, validators and post-processors of each transaction the iterator
   * yields from the start of the test case.
   */
  public static <T extends DataSource> boolean findReferencedDataSourcesOfType (HTTPTestCase testcase, 
                                                                                Class<T> type,
                                                                                Collection<? super T> results) {
    boolean result = false;

    // Check for identities
    for (Identity id : testcase.getIdentities().values()) {
      if (id == null) continue;
      for (IdentityField idf : IdentityField.values())
        result |= findReferencedDataSourcesOfType (idf.getSource(id), type, results);
    }

    // Check out all the pieces of the transactions
    TransactionIterator ti = new TransactionIterator (testcase);
    ti.seekToBeginningOfTestcase();
    while (ti.next()) {
      HttpTransaction txn = ti.getTransaction();
      result |= findReferencedDataSourcesOfType (txn.getRequestDataSource(), type, results);
      // Filter sources are collected only while the virtual-user-run-with-datasources system
      // property is false.
      if (SystemProperties.getInstance().getVirtualUserRunWithDatasources() == false) {
        result |= findReferencedDataSourcesOfType (txn.getFilters(), type, results);
      }
      result |= findReferencedDataSourcesOfType (txn.getExtractors(), type, results);
      result |= findReferencedDataSourcesOfType (txn.getValidators(), type, results);
      result |= findReferencedDataSourcesOfType (txn.getPostProcessors(), type, results);
    }

    return result;
  }
  
  public static <T extends DataSource> boolean
    findReferencedDataSourcesOfType (ActorList<?> actors, Class<T> type, Collection<? super T> results) {
    boolean result = false;
    for (int i=0; i<actors.size(); i++) {
      Actor a = actors.get(i);
      if (a == null) {
        continue;
      }
      for (DataSource ds : a.getDependencies()) {
        result |= findReferencedDataSourcesOfType (ds, type, results);
      }
    }
    return result;
  }
  
  /**
   * Each iterator() call starts a fresh stack holding only ds (empty when ds is null); next() pops
   * the last node and pushes its references, so a compound with children [A, B] yields root, B,
   * B's descendants, then A. Nodes are not deduplicated, so a source referenced twice is yielded
   * twice, and null children come out as null.
   */
  public static Iterable<DataSource> dataSourceIterator (final DataSource ds) {
    return new Iterable<DataSource>() {
      @Override
      public Iterator<DataSource> iterator () {
        final ArrayList<DataSource> sources = new ArrayList<DataSource>();
        if (ds != null) {
          sources.add (ds);
        }
        return new Iterator<DataSource> () {
            @Override public boolean hasNext () {
              return !sources.isEmpty ();
            }
            @Override public DataSource next () {
              final DataSource next = sources.remove (sources.size () - 1);
              if (next instanceof CompoundDataSource) {
                sources.addAll (((CompoundDataSource) next).getReferences ());
              }
              return next;
            }
            @Override public void remove () {
              throw new UnsupportedOperationException (
                  "Tried to remove an element, but this is an immutable data structure.");
            }
        };
      }
    };
  }

  public static Set<String> findReferencedUserVariables (DataSource ds) {
    Set<String> vars = new HashSet<String> ();
    findReferencedUserVariables (ds, vars);
    return vars;
  }

  /**
   * A node handled as a UserStateSource is not searched for children, because the compound branch
   * is only an else; returns true if at least one name was new.
   */
  public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables (DataSource<Implementation> ds, Set<String> vars) {
    boolean result = false;

    if (ds instanceof UserStateSource) {
      result = vars.add (((UserStateSource)ds).getVariableName());
    }

    else if (ds instanceof CompoundDataSource) {
      CompoundDataSource cds = (CompoundDataSource)ds;
      result = findReferencedUserVariables (cds.getReferences(), vars);
    }

    return result;
  }

  public static <Implementation extends IDataSourceAssembler> Set<String> findReferencedUserVariables (Collection<? extends DataSource<Implementation>> cds) {
    Set<String> vars = new HashSet<String> ();
    findReferencedUserVariables (cds, vars);
    return vars;
  }

  public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables (Collection<? extends DataSource<Implementation>> dss, Set<String> vars) {
    boolean result = false;
    for (DataSource<Implementation> ds : dss)
      result |= findReferencedUserVariables (ds, vars);
    return result;
  }

  /**
   * Comparison is by identity (==), not equals, and the search stops at the first path that
   * reaches dep.
   */
  public static <Implementation extends IDataSourceAssembler> boolean doesSourceDependOn (
      DataSource<Implementation> source, DataSource<Implementation> dep) {

    if (source == dep)
      return true;

    if (!(source instanceof CompoundDataSource))
      return false;

    for (DataSource<Implementation> child : (Collection<DataSource<Implementation>>)((CompoundDataSource)source).getReferences ())
      if (doesSourceDependOn (child, dep))
        return true;

    return false;
  }

  public static DataSourceAuthor getAuthor (DataSource ds) {
    DataSourceMetaData meta = ds.getMetaData();

    if (meta == null)
      return null; // unknown

    return meta.getAuthor();
  }

  public static String getOwner (DataSource ds) {
    DataSourceMetaData meta = ds.getMetaData();

    if (meta == null)
      return null; // unknown

    return meta.getOwner();
  }

  /**
   * An explicit author other than Automatic wins outright; otherwise a non-compound source has no
   * derived author, and a compound takes its references' derived author only when all agree and
   * none is null. E.g. an Automatic compound over two sources written by the same human yields
   * that human; if one child was written by the ASM instead, the result is null. A compound with
   * no references also yields null.
   */
  private static <Implementation extends IDataSourceAssembler> DataSourceAuthor getDerivedAuthor (DataSource<Implementation> ds) {
    DataSourceAuthor author = getAuthor (ds);
    if (author != null && !AutomatedDataSourceAuthor.Automatic.equals (author))
      return author;
    author = null;

    if (!(ds instanceof CompoundDataSource))
      return author;

    for (DataSource<Implementation> dependant : (Collection<DataSource<Implementation>>)((CompoundDataSource)ds).getReferences ()) {
      DataSourceAuthor derived = getDerivedAuthor (dependant);
      // null implies Unknown
      if (derived == null)
        return null;
      if (author == null)
        author = derived;
      else if (author.equals (derived))
        ;
      // differing authors among the references: unknown
      else
        return null;
    }

    return author;
  }

  public static DataSourceAuthor getInitialAuthor (DataSource ds) {
    DataSourceAuthor author = getDerivedAuthor (ds);
    // When nothing can be derived, falls back to the explicit author, which may itself be
    // Automatic or null.
    return author == null ? getAuthor (ds) : author;
  }

  @Deprecated
  public static boolean isProAuthored (DataSource ds) {
    for (DataSource i : dataSourceIterator (ds)) {
      if (isSpecificallyProAuthored (i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * An invalid author argument makes the first non-null node visited throw; a null ds returns
   * false.
   */
  public static boolean isAuthoredBy (DataSource ds, Object author) {
    for (DataSource source : dataSourceIterator (ds)) {
      if (isSpecificallyAuthoredBy (source, author)) {
        return true;
      }
    }
    return false;
  }

  @Deprecated
  public static boolean isSpecificallyProAuthored (DataSource ds) {

    if (ds == null)
      return false;

    // Scripted sources not covered by logic in getInitialAuthor
    if (ds instanceof ScriptedSource)
      return true;

    // Past the scripted check, a compound node is false by itself; isProAuthored reaches its
    // children through the iterator.
    if (ds instanceof CompoundDataSource)
      return false;

    // Transformations are peeled off so the judgement is made on the innermost wrapped source.
    while (ds instanceof TransformedDataSource)
      ds = ((TransformedDataSource)ds).getTransformedSource();

    if ((ds instanceof ConstantDataSource))
      return false;

    DataSourceAuthor author = getInitialAuthor (ds);

    return author instanceof HumanDataSourceAuthor;
  }

  public static boolean isSpecificallyAuthoredBy (DataSource ds, Object expected_author) {

    if (ds == null)
      return false;

    // expected_author may be a DataSourceAuthor instance, matched by identity, or a Class of
    // authors, matched when the resolved author is an instance of it; anything else throws. The
    // check follows the null test, so a null ds returns false even for a bad argument.
    boolean acceptable_parameter = expected_author instanceof DataSourceAuthor;
    acceptable_parameter |= expected_author instanceof Class && DataSourceAuthor.class.isAssignableFrom ((Class)expected_author);
    if (!acceptable_parameter)
      throw new IllegalArgumentException ("Argument does not specify a datasource author.");

    DataSourceAuthor author = getInitialAuthor (ds);

    if (expected_author == author)
      return true;

    if (expected_author instanceof Class && ((Class)expected_author).isInstance (author))
      return true;

    return false;
  }

  /**
   * @return true if {@code source} or any of its children holds dynamic data that needs variable
   *         correlation: data a person, the ASM or the authentication wizard wrote.
   */
  public static boolean isDynamicContent (DataSource source) {
    for (DataSource ds : dataSourceIterator (source)) {
      // Uses each node's explicit author, not the derived one, so a compound marked Automatic
      // counts only through its children.
      DataSourceAuthor author = ds == null ? null : getAuthor (ds);
      if (author instanceof HumanDataSourceAuthor || AutomatedDataSourceAuthor.ASM.equals (author)
          || AutomatedDataSourceAuthor.AuthenticationWizard.equals (author))
        return true;
    }
    return false;
  }
}

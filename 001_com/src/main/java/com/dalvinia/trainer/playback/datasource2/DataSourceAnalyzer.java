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

/**
 * Static helpers that walk data source trees, descending only through
 * CompoundDataSource.getReferences.
 */
public class DataSourceAnalyzer
{
	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(DataSource ds, Class<T> type)
	{
		HashSet<T> found = new HashSet<T>();
		findReferencedDataSourcesOfType(ds, type, found);
		return found;
	}
	
	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(Collection<? extends DataSource> sources, Class<T> type)
	{
		HashSet<T> found = new HashSet<T>();
		for (DataSource src : sources)
		{
			findReferencedDataSourcesOfType(src, type, found);
		}
		return found;
	}
	
	/**
	 * Returns true only if something new was added to results. A match already present stops
	 * descent into that node, so shared subtrees are not walked twice. Non-matching nodes are
	 * always descended, and a null source adds nothing.
	 */
	public static <Implementation extends IDataSourceAssembler, T extends DataSource<Implementation>> 
			boolean findReferencedDataSourcesOfType(DataSource<Implementation> ds, Class<T> type, Collection<? super T> results)
	{
		boolean result = false;
		if (type.isInstance(ds))
		{
			result = results.add(type.cast(ds));
			if (!result)
			{
				return false;
			}
		}
		if (ds instanceof CompoundDataSource)
		{
			for (DataSource<Implementation> child : ((CompoundDataSource<Implementation>)ds).getReferences())
			{
				result |= findReferencedDataSourcesOfType(child, type, results);
			}
		}
		
		return result;
	}
	
	public static <T extends DataSource> Set<T> findReferencedDataSourcesOfType(HTTPTestCase testcase, Class<T> type)
	{
		Set<T> results = new HashSet<T>();
		findReferencedDataSourcesOfType(testcase, type, results);
		return results;
	}
	
	/**
	 * Scans identity fields and every transaction of the test case. Null identities are skipped.
	 */
	public static <T extends DataSource> boolean findReferencedDataSourcesOfType(HTTPTestCase testcase, Class<T> type, Collection<? super T> results)
	{
		boolean result = false;
		for (Identity id : testcase.getIdentities().values())
		{
			if (id == null) continue;
			for (IdentityField idf : IdentityField.values())
			{
				result |= findReferencedDataSourcesOfType(idf.getSource(id), type, results);
			}
		}
		
		TransactionIterator ti = new TransactionIterator(testcase);
		// The scan must start at the first transaction, or earlier transactions would be missed.
		ti.seekToBeginningOfTestcase();
		
		while (ti.next())
		{
			HttpTransaction txn = ti.getTransaction();
			result |= findReferencedDataSourcesOfType(txn.getRequestDataSource(), type, results);
			// Filters are included only when virtual users do not run with data sources.
			if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
			{
				result |= findReferencedDataSourcesOfType(txn.getFilters(), type, results);
			}
			result |= findReferencedDataSourcesOfType(txn.getExtractors(), type, results);
			result |= findReferencedDataSourcesOfType(txn.getValidators(), type, results);
			result |= findReferencedDataSourcesOfType(txn.getPostProcessors(), type, results);
		}
		
		return result;
	}
	

	/**
	 * Null entries in the actor list are skipped.
	 */
	public static <T extends DataSource> boolean findReferencedDataSourcesOfType(ActorList<?> actors, Class<T> type, Collection<? super T> results)
	{
		boolean result = false;
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = actors.get(i);
			if (a == null) continue;
			
			for (DataSource ds : a.getDependencies())
			{
				result |= findReferencedDataSourcesOfType(ds, type, results);
			}
			
		}
		
		return result;

	}

	/**
	 * Depth-first over the reference tree, built lazily on each iterator() call; a null root
	 * yields nothing. There is no duplicate check, so a source referenced twice is yielded twice.
	 * Children are pushed when their parent is returned, so the last reference is visited first.
	 */
	public static Iterable<DataSource> dataSourceIterator(final DataSource ds)
	{
		return new Iterable<DataSource>()
		{
			@Override
			public Iterator<DataSource>	iterator()
			{
				ArrayList<DataSource> sources = new ArrayList<DataSource>();
				
				if (ds != null) sources.add(ds);
				
				return new Iterator<DataSource>()
				{
					@Override
					public boolean hasNext()
					{
						return !sources.isEmpty();
					}
					
					@Override
					public DataSource next()
					{
						DataSource next = sources.remove(sources.size()-1);
						if (next instanceof CompoundDataSource)
						{
							sources.addAll(((CompoundDataSource)next).getReferences());
						}
						return next;
					}
					
					@Override
					public void remove()
					{
						throw new UnsupportedOperationException("Tried to remove an element, but this is an immutable data structure.");
					}
					
				};
			}
		};
	}
	
	public static Set<String> findReferencedUserVariables(DataSource ds)
	{
		Set<String> vars = new HashSet<String>();
		findReferencedUserVariables(ds, vars);
		return vars;
	}
	
	/**
	 * UserStateSource is tested first, so such a source is never descended even if it is also
	 * compound. Returns true only when a new variable name was added.
	 */
	public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables(DataSource<Implementation> ds, Set<String> vars)
	{
		boolean result = false;
		if (ds instanceof UserStateSource)
		{
			result = vars.add(((UserStateSource)ds).getVariableName());
		}
		else if (ds instanceof CompoundDataSource)
		{
			result = findReferencedUserVariables(((CompoundDataSource)ds).getReferences(), vars);
		}
		return result;
	}
	
	public static <Implementation extends IDataSourceAssembler> Set<String> findReferencedUserVariables(Collection<? extends DataSource<Implementation>> cds)
	{
		Set<String> vars = new HashSet<String>();
		findReferencedUserVariables(cds, vars);
		return vars;
	}
	
	public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables(Collection<? extends DataSource<Implementation>> dss, Set<String> vars)
	{
		boolean result = false;
		for (DataSource<Implementation> ds : dss)
		{
			result |= findReferencedUserVariables(ds, vars);
		}
		return result;
	}
	
	/**
	 * Compares by identity, not equals, anywhere in the tree.
	 */
	public static <Implementation extends IDataSourceAssembler> boolean doesSourceDependOn(DataSource<Implementation> source, DataSource<Implementation> dep)
	{
		if (source == dep) return true;
		
		if (source instanceof CompoundDataSource)
		{
			for (DataSource<Implementation> child : ((CompoundDataSource<Implementation>)source).getReferences())
			{
				if (doesSourceDependOn(child, dep))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * ds must be non-null; a source without metadata yields null.
	 */
	public static DataSourceAuthor getAuthor(DataSource ds)
	{
		DataSourceMetaData meta = ds.getMetaData();
		if (meta == null) return null;
		return meta.getAuthor();
	}
	
	public static String getOwner(DataSource ds)
	{
		DataSourceMetaData meta = ds.getMetaData();
		if (meta == null) return null;
		return meta.getOwner();
	}
	
	/**
	 * Gets the first-ever creator of a datasource in a hierarchy.
	 * 
	 * This will only return something other than the author of the widget passed in if this widget was ever automatically instantiated.
	 * 
	 * @param ds the datasource in question, possibly referencing automatically instantiated datasources
	 * @return the author that instantiated the original datasource (recursively down the tree), null if it's mixed-authorship or props aren't instantiated
	 */
	private static <Implementation extends IDataSourceAssembler> DataSourceAuthor getDerivedAuthor(DataSource<Implementation> ds){
		// A non-Automatic author on the node wins outright. Otherwise every child must yield the
		// same non-null author. So a leaf that is Automatic or unauthored, a compound with no
		// children, or any disagreement gives null.
		DataSourceAuthor author = getAuthor(ds);
		if(author != null && !AutomatedDataSourceAuthor.Automatic.equals(author)) {
			return author;
		} else {
			//
			// null or Automatic, dig deeper...
			//
			author = null;		
			if (ds instanceof CompoundDataSource)
			{
				for (DataSource<Implementation> dependant : ((CompoundDataSource<Implementation>) ds).getReferences())
				{
					DataSourceAuthor derived = getDerivedAuthor(dependant);
					if(derived == null) {
						//
						// subtree authorship is mismatched
						//
						return null;
					} else {
						//
						// this subtree is all from a matching author (null means still not set)
						//
						if(author == null) {
							author = derived;
						} else if (!author.equals(derived)){
							//
							// this node and child are a mismatch
							//
							return null;
						}
					}
				}
			}			
			return author;
		}
	}
	
	/**
	 * Gets the original author of this datasource, including datasources instantiated automatically.
	 * 
	 * @param ds The datasource to query
	 * @return The original author, potentially an automated entity, or null if undefined or mismatched in a subtree.
	 */
	public static DataSourceAuthor getInitialAuthor(DataSource ds){
		DataSourceAuthor author = getDerivedAuthor(ds);
		if(author == null) {
			//
			// no derived author, fall back to this datasource's own author
			//
			return getAuthor(ds);
		} else {
			//
			// non-null author found
			//
			return author;
		}
	}
	
	
	/**
	 * Determines if any DataSource within the reference tree of the given one was specifically pro-authored.
	 * 
	 * This method will follow references within CompoundDataSource objects down into
	 * their references, rather than inspecting the top-level datasource exclusively,
	 * and applies isSpecificallyProAuthored to each datasource found.
	 * 
	 * @param ds The datasource to query
	 * @return True if some datasource within the reference tree is pro-authored, false otherwise.
	 */
	@Deprecated
	public static boolean isProAuthored(DataSource ds)
	{
		for (DataSource i : dataSourceIterator(ds))
		{
			if (isSpecificallyProAuthored(i)) return true;
		}
		
		return false;
	}
	
	/**
	 * Determines if a given DataSource tree contains nodes that are directly authored by some author.
	 * This does not mean that the author authored the structure of the tree,
	 * but rather asserts that some author authored a functional component of the tree.
	 *  
	 * @param ds The data source in question
	 * @param author The author (instance or class, see examples) of the primitives in the datasource's
	 * 		reference tree
	 * @return true if the given DataSource or its references over any range hold datasources
	 * 		authored by the author, or whether any subclass of the author created some datasource
	 * 		in this datasource's reference tree.
	 * 
	 * @throws IllegalArgumentException If author is neither a subclass nor an instance of
	 * 		DataSourceAuthor
	 * 
	 * @example <br />
	 *  <code>
	 *  if(DataSourceAnalyzer.isAuthoredBy(expr, HumanDataSourceAuthor.class)) {
	 *  	System.out.println("this expression is partially created/maintained by the customer");
	 *  }
	 *  </code><br />
	 */
	public static boolean isAuthoredBy(DataSource ds, Object author)
	{
		for(DataSource i : dataSourceIterator(ds)) {
			if(isSpecificallyAuthoredBy(i, author)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Determines if a DataSource was specifically pro-authored.
	 * 
	 * This method will not follow references within an object down into
	 * its reference, but will only inspect the given datasource.
	 * 
	 * @param ds The datasource to query
	 * @return True if this object is a Pro-Authored DataSource, false otherwise
	 */
	@Deprecated
	public static boolean isSpecificallyProAuthored(DataSource ds)
	{
		if (ds == null) return false;
		// Order matters: scripted sources always count. Compound sources never count themselves,
		// because their children are visited separately. Transformed sources are unwrapped to the
		// innermost source before the constant check.
		if (ds instanceof ScriptedSource) return true;
		if (ds instanceof CompoundDataSource) return false;
		while (ds instanceof TransformedDataSource)
		{
			ds = ((TransformedDataSource)ds).getTransformedSource();
		}
		if (ds instanceof ConstantDataSource) return false;
		
		DataSourceAuthor author = getInitialAuthor(ds);
		return author instanceof HumanDataSourceAuthor;
	}
	
	/**
	 * Determines if a DataSource was authored by the specified author, neglecting any involvement in the composition
	 * of the datasources reference tree by other authors.
	 * 
	 * isSpecificallyAuthoredBy does not follow any references to other 
	 * datasources. 
	 * 
	 * @param ds The data source in question
	 * @param expected_author The author (instance or class, see examples) of the primitive in the datasource's reference tree
	 * @return true if the given DataSource is a literal for the expected author, false otherwise.
	 * 
	 * @throws IllegalArgumentException If expected_author is neither a subclass nor an instance of
	 * 		DataSourceAuthor
	 * 
	 * @example <br />
	 *  <code>
	 *  if(DataSourceAnalyzer.isSpecificallyAuthoredBy(expr, HumanDataSourceAuthor.class)) {
	 *  	System.out.println("this expression is specifically authored by a human.  the human may or may not be a customer");
	 *  }
	 *  </code><br />
	 */
	public static boolean isSpecificallyAuthoredBy(DataSource ds, Object expected_author)
	{
		if (ds == null) return false;
		
		// The author may be a DataSourceAuthor instance or a Class assignable to DataSourceAuthor;
		// anything else throws. A null ds returns false before this check.
		boolean acceptable_parameter = 
				expected_author instanceof DataSourceAuthor;
		acceptable_parameter |= 
				expected_author instanceof Class 
				&& DataSourceAuthor.class.isAssignableFrom((Class<?>) expected_author);
		if(!acceptable_parameter) {
			throw new IllegalArgumentException("Argument does not specify a datasource author.");
		}
		
		
		DataSourceAuthor author = getInitialAuthor(ds);
		// An instance matches only by identity, not equals. A Class matches any instance of it,
		// including subclasses.
		if(expected_author == author)
		{
			return true;
		}
		else if 
			(expected_author instanceof Class 
			&& ((Class<?>)expected_author).isInstance(author))
		{
			return true;
		}		
		return false;
	}
}

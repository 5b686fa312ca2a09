package com.dalvinia.net.http.actors;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Provides a logical wrapper around the actor types of an HttpTransaction.
 * This class allows these types to be accessed and manipulated in a generic fashion.
 * <P/>
 * Instances are created on types that extend or implement Actor, with the intended
 * use being the creation of a strongly-typed specialization for each Actor type.
 */
@SuppressWarnings("nls")
public abstract class ActorListAccessor<A extends Actor>
{
	
	protected ActorListAccessor(Class<A> type) {
		// Reject a null type here so getActorType() never returns null.
		if (type == null) throw new NullPointerException();
		_type = type;
	}
	
	public abstract ActorList<A> getListFrom(HttpTransaction txn);
	
	public Class<A> getActorType() {
		return _type;
	}
	
	private final Class<A> _type;
	
	
	/**
	 * Returns an array of all-supported ActorListAccessors
	 */
	public static ActorListAccessor<? extends Actor>[] accessors() {
		// A new array is built on each call, so a caller may change it without affecting the
		// shared constants.
		return new ActorListAccessor<?>[]{
				FILTERS,
				EXTRACTORS,
				VALIDATORS,
				TRANSACTION_PROCESSORS,
		};
	}
	
	
	public static final ActorListAccessor<HttpFilter> FILTERS = 
		new ActorListAccessor<HttpFilter>(HttpFilter.class) {
			
		public HttpFilterList getListFrom(HttpTransaction txn) {
			return txn.getFilters();
		}
	};
	
	public static final ActorListAccessor<HttpExtractor> EXTRACTORS =
		new ActorListAccessor<HttpExtractor>(HttpExtractor.class) {
			
		public HttpExtractorList getListFrom(HttpTransaction txn) {
			return txn.getExtractors();
		}
	};
	
	public static final ActorListAccessor<HttpValidator> VALIDATORS = 
		new ActorListAccessor<HttpValidator>(HttpValidator.class) {
			
		public HttpValidatorList getListFrom(HttpTransaction txn) {
			return txn.getValidators();
		}
	};
	
	public static final ActorListAccessor<TransactionProcessor> TRANSACTION_PROCESSORS = 
		new ActorListAccessor<TransactionProcessor>(TransactionProcessor.class) {

		public TransactionProcessorList getListFrom(HttpTransaction txn) {
			return txn.getPostProcessors();
		}
	};
	
	
	/**
	 * Scans the specified object for all occurrences of Actors which match 
	 * the specified criteria.
	 * @param root the root object graph to search.  May be a HttpTransaction, 
	 * {@link com.aldelix.model.iComposite}, {@link java.lang.Iterable}, or {@link com.aldelix.model.CompositeWrapper} instance.
	 * 
	 * @param accessor an ActorListAccessor describing which actor lists to search.
	 * @param rule filtering for which actors shall be returned.
	 * @param target a Collection to add all matches to.
	 */
	public static <A extends Actor> void findActors(Object root, 
			ActorListAccessor<A> accessor, ActorSearchRule<A> rule, Collection<ActorAssignment<A>> target)
	{
		// Unwrap nested wrappers first, so a wrapper around a composite or transaction is searched
		// like the object it wraps.
		while (root instanceof CompositeWrapper)
			root = ((CompositeWrapper)root).getWrappedObject();
		// iComposite is tested before Iterable, so an object that is both is searched only through
		// getChildren(). Objects of any other type add nothing and raise no error.
		if (root instanceof iComposite) {
			Enumeration<?> e = ((iComposite)root).getChildren();
			while (e.hasMoreElements()) findActors(e.nextElement(), accessor, rule, target);
		} else if (root instanceof HttpTransaction) {
			ActorList<A> actors = accessor.getListFrom((HttpTransaction)root);
			for (int idx = 0; idx < actors.size(); idx++) {
				A actor = actors.get(idx);
				// Null entries are skipped and never reach the rule. Each match keeps a reference
				// to the list it was found in.
				if (actor != null && rule.accept(actor)) target.add(new ActorAssignment<A>(actors, actor));
			}
		} else if (root instanceof Iterable<?>) {
			@SuppressWarnings("unchecked") 
			Iterator<Object> i = ((Iterable<Object>)root).iterator();
			while (i.hasNext()) findActors(i.next(), accessor, rule, target);
		}
	}

}

/*
 * Wraps a repository, a group type or a model object together with its parent, so one node class
 * can represent every level of the navigator tree. getType derives the node kind from what _self
 * holds, and getParentOfClass walks up the _parent chain to find the owning repository or load
 * profile. Content and label providers create fresh wrappers each time, so equality and hashing
 * compare _self and _parent by reference, which lets the viewer match new wrappers with old ones.
 * getResource adapts the model object to NavigatorResource for the menu actions and opening.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

public final class NavigatorTreeElement {
	public static enum Type { 
		ROOT, REPOSITORY, 
		TESTCASES, DATASETS, LOAD_CONFIGURATIONS, REPORTS,
		TESTCASE_REPORTS, BASELINE_REPORTS, LOAD_TEST_REPORTS,
		LOAD_TEST_RESULT,
		TESTCASE, DATASET, LOAD_PROFILE 
	};
	
	/**
	 * Holds a Type for root and group nodes, otherwise the wrapped Repository, testcase, dataset,
	 * load profile or load test result.
	 */
	public final Object _self;
	public final Object _parent;
	
	/**
	 * Used by wrap for arbitrary model objects, whose parent may be a repository, a wrapper
	 * element or null.
	 */
	private NavigatorTreeElement( Object parent, Object self ) {
		_parent = parent;
		_self = self;
	}
	
	public NavigatorTreeElement( Repository parentRepository, Type type ) {
		_parent = parentRepository;
		_self = type;
	}
	
	public NavigatorTreeElement( Repository parentRepository, LoadtestResult result ) {
		_parent = parentRepository;
		_self = result;
	}

	public WptRepository getRepository() {
		return getParentOfClass( WptRepository.class );
	}
	
	/**
	 * Checks _self, then _parent, then recurses into a parent wrapper. For a load test result
	 * under a profile wrapper, LoadProfile.class is found at the first parent step, and
	 * WptRepository one level further up.
	 */
	public <C> C getParentOfClass( Class<C> type ) {
		if ( type.isInstance( this._self ) ) {
			return type.cast( this._self );
		}
		
		if ( type.isInstance( this._parent ) ) {
			return type.cast( this._parent );
		}
		
		if ( this._parent instanceof NavigatorTreeElement ) {
			return ((NavigatorTreeElement) this._parent).getParentOfClass( type );
		}
		
		return null;		
	}
	
	public Type getType() {
		// Both fields null counts as ROOT; the viewer's root input has a null parent and
		// Type.ROOT, which the next check also maps to ROOT.
		if ( _parent == null && _self == null ) {
			return Type.ROOT;
		}

		if ( _self instanceof Type ) {
			return (Type) _self;
		} else if ( _self instanceof Repository ) {
			return Type.REPOSITORY;
		} else if ( _self instanceof HTTPTestCase ) {
			return Type.TESTCASE;
		} else if ( _self instanceof DataSet ) {
			return Type.DATASET;
		} else if ( _self instanceof LoadProfile ) {
			return Type.LOAD_PROFILE;
		} else if ( _self instanceof LoadtestResult) {
			return Type.LOAD_TEST_RESULT;
		}
			
		// Null for any _self not listed above; callers switching on the result must expect it.
		return null;
	}
	
	public NavigatorResource getResource() {
		if ( _self instanceof HTTPTestCase ) {
			return new TestcaseResource( this.getRepository(), (HTTPTestCase) _self );
		} else if ( _self instanceof DataSet ) {
			return new DataSetResource( this.getRepository(), (DataSet) _self );
		} else if ( _self instanceof LoadProfile ) {
			return new LoadProfileResource( this.getRepository(), (LoadProfile) _self );
		} else {
			return new DudResource();
		}
	}

	@Override
	public boolean equals(Object o) {
		if ( o == null )
			return false;
		
		if ( !(o instanceof NavigatorTreeElement) )
			return false;
		
		NavigatorTreeElement other = (NavigatorTreeElement) o;
		
		// Reference comparison on both fields: two wrappers of the same object under the same
		// parent are equal, while the same object under different parents is not.
		return this._parent == other._parent &&
		       this._self == other._self;
	}

	@Override
	public int hashCode() {
		// Built from identity hashes only, so it stays consistent with the reference-based equals.
		return System.identityHashCode( this._self ) ^
			   System.identityHashCode( this._parent ) ^
			   this.getClass().hashCode();
	}

	@SuppressWarnings("unchecked")
	public List<LoadtestResult> getLoadtestResultList() {
		List<LoadtestResult> result = new ArrayList<LoadtestResult>();
		for ( LoadtestResult testcase: (List<LoadtestResult>) (List) this.getRepository().getTestResultList() ) {
			// Keeps results whose parent profile is the very profile this element wraps, matched
			// by reference among all of the repository's test results.
			if ( testcase.getParentProfile() == this.getParentOfClass( LoadProfile.class ) ) {
				result.add( testcase );
			}
		}
		
		return result;
	}

	/**
	 * Wraps each element under the same parent, keeping the order and length of the input array;
	 * an empty input gives an empty result.
	 */
	public static Object[] wrap( Object parent, Object[] elements ) {
		Object [] result = new Object[elements.length];
		
		for ( int i = 0; i < elements.length; i++ ) {
			result[i] = new NavigatorTreeElement( parent, elements [i] );
		}
		
		return result;
	}
}

/*
 * Builds the navigator tree on demand from the repository model: the root lists the repositories,
 * each repository has four fixed group nodes, and the groups list the repository's testcases,
 * datasets and load profiles, each wrapped in a NavigatorTreeElement. Load profiles in turn list
 * their load test results. New wrapper objects are created on each call, so the viewer tells nodes
 * apart by NavigatorTreeElement's identity-based equals.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.dalvinia.repository.RepositoryManager;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class NavigatorContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object obj) {
		return getChildren( obj );
	}

	@Override
	public Object[] getChildren(Object obj) {
		if ( obj instanceof NavigatorTreeElement ) {
			NavigatorTreeElement element = (NavigatorTreeElement) obj;
			switch ( element.getType() ) {
				case ROOT:
					// Repository wrappers get a null parent, so getParent returns null for
					// top-level nodes.
					return NavigatorTreeElement.wrap( null, RepositoryManager.getInstance().getRepositoryList().toArray() );
				case REPOSITORY:
					// The four group nodes keep the repository as parent and carry only their
					// type; their children are looked up through getRepository on demand.
					return new Object [] {
						new NavigatorTreeElement( element.getRepository(), NavigatorTreeElement.Type.TESTCASES ),
						new NavigatorTreeElement( element.getRepository(), NavigatorTreeElement.Type.DATASETS ),
						new NavigatorTreeElement( element.getRepository(), NavigatorTreeElement.Type.LOAD_CONFIGURATIONS ),
						new NavigatorTreeElement( element.getRepository(), NavigatorTreeElement.Type.REPORTS )
					};
				case TESTCASES:
					return NavigatorTreeElement.wrap( element.getRepository(), element.getRepository().getTestcaseList().toArray() );
				case DATASETS:
					return NavigatorTreeElement.wrap( element.getRepository(), element.getRepository().getDatasetList().toArray() );
				case LOAD_CONFIGURATIONS:
					return NavigatorTreeElement.wrap( element.getRepository(), element.getRepository().getProfileList().toArray() );
				case LOAD_PROFILE:
					// Here the parent is the profile's own wrapper element, not the repository, so
					// getRepository and getParentOfClass reach both the profile and the repository
					// from a result node.
					return NavigatorTreeElement.wrap( obj, element.getLoadtestResultList().toArray() );
				default:
					;
			}
		}
	
		// Covers REPORTS, leaf types and anything that is not a NavigatorTreeElement; an empty
		// array makes the node a leaf.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if ( element instanceof NavigatorTreeElement ) 
			return ((NavigatorTreeElement) element)._parent;
		else
			return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Computes the full child array just to test for emptiness, so each check repeats the
		// model lookup and wrapping.
		return getChildren( element ).length > 0;
	}
}

package com.aldelix.trainer.model;

import java.util.Iterator;

/**
 * Enumerates the objects in a <code>LoadProfile</code>,
 * so that we can treat every object in the profile in a single place.
 * <br/><br/>
 * <b>Note:</b><br>
 * It is our best effort to include every relevant object in a <code>LoadProfile</code>
 * hierarchy, but any additions or deletions of classes should be reflected here with the
 * appropriate call to the enumeration listener.
 * <br/><br/>
 * It is also permitted for enumeration clients of this class to mutate content of
 * the object being enumerated via access that the enumeration provides.
 * <br/><br/>
 * <b>Deletion of an object</b> is possible during these callbacks,
 * but additional work by the client must be done on the collections housing these objects
 * to prevent unexpected <code>NullPointerException</code> errors.
 * <br/><br/>
 * In the case of a callback method returning an error code or some form of abort request,
 * this is to be yet determined.
 * 
 */
public class LoadProfileEnumerator
{
	/**
	 * Enumerates the LoadProfile described here with the rules of the listener passed on invocation of {@link #enumerate()}
	 * 
	 * @param profile Target <code>LoadProfile</code> to enumerate
	 * @param listener Callbacks invoked for each enumerated object.
	 */
	public LoadProfileEnumerator(LoadProfile profile, LoadProfileEnumerationListener listener)
	{
		this._profile = profile;
		this._listener = listener;
	}

	/**
	 * Notifies the listener of the profile, then of each entry followed by its test case contents.
	 */
	public void enumerate()
	{
		// The profile callback fires once, before any entry.
		this._listener.loadProfile(this._profile);
		for (Iterator<LoadProfileEntry> it = this._profile.getEntries().iterator(); it.hasNext();)
		{
			LoadProfileEntry entry = it.next();
			// Each entry is reported just before its test case contents are enumerated with the
			// same listener. The listener sees an entry, then that test case's objects, then the
			// next entry.
			this._listener.loadProfileEntry(entry);
			// A new TestCaseEnumerator is created per entry, so no enumeration state carries from
			// one test case to the next.
			TestCaseEnumerator tcedr = new TestCaseEnumerator(entry.getTestcase(), this._listener);
			tcedr.enumerate();
		}
	}

	private LoadProfile _profile;
	private LoadProfileEnumerationListener _listener;
}

/*
 * Records every error the given virtual user reports after construction, by adding a listener to
 * it, and hands them out as a read-only list.
 */
package com.dalvinia.analyzer.replay;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects errors reported by a vuser.
 */
public class ReplayErrorCapture
{
	public ReplayErrorCapture (IVirtualUser inVUser)
	{
		inVUser.addVUEventListener (
				new BaseVUListener ()
				{
					public void errorRecorded (com.aldelix.util.Error inError)
					{
						_errors.add (inError);
					}
				}
		);
	}

	public List<com.aldelix.util.Error> getErrors ()
	{
		// The returned view wraps the live list, so it also shows errors recorded after this call.
		return (Collections.unmodifiableList (_errors));
	}

	private List<com.aldelix.util.Error>			_errors = new ArrayList<com.aldelix.util.Error> ();
}

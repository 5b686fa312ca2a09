/*
 * An error that carries presentation details beyond its message: a title, a detailed description,
 * suggested solutions, an image name, URL and tooltip, a help file, and a list of external
 * actions. Each action pairs a description with a URL. Every detail is a plain mutable field, and
 * each setter replaces the whole value.
 */
package com.dalvinia.util;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailedError extends com.aldelix.util.Error
{	
	public DetailedError(final String strError)
	{
		super(strError);
	}

	/**
	 * The short description becomes the superclass message, and the long description goes through
	 * the inherited setLongDescription.
	 */
	public DetailedError(final String title, final String short_description,
			final String long_description, final String detailed_description,
			final String[] solutions)
	{
		super(short_description);
		setLongDescription(long_description);
		_title = title;
		_detailed_description = detailed_description;
		// The array reference is kept as passed, so later changes to it by the caller show through
		// getSolutions.
		_solutions = solutions;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle(final String title)
	{
		_title = title;
	}

	public String getDetailedDescription()
	{
		return _detailed_description;
	}

	public void setDetailedDescription(final String detailed_description)
	{
		_detailed_description = detailed_description;
	}

	public String[] getSolutions()
	{
		return _solutions;
	}

	/**
	 * Varargs wraps the single string into a one-element array that replaces any earlier
	 * solutions.
	 */
	public void setSolution(final String solution)
	{
		setSolutions(solution);
	}

	public void setSolutions(final String... solutions)
	{
		_solutions = solutions;
	}
	
	public String getImageName()
	{
		return _image_name;
	}

	public void setImageName(final String image_name)
	{
		_image_name = image_name;
	}

	public String getImageUrl()
	{
		return _image_url;
	}

	public void setImageUrl(final String image_url)
	{
		_image_url = image_url;
	}

	public String getImageTip()
	{
		return _image_tip;
	}

	public void setImageTip(final String image_tip)
	{
		_image_tip = image_tip;
	}

	public String getHelpFile()
	{
		return _help_file;
	}

	public void setHelpFile(final String helpfile)
	{
		_help_file = helpfile;
	}

	/**
	 * Before the first addAction the list is null, and an immutable empty list is returned. After
	 * that the read-only view reflects later additions.
	 */
	public List<ExternalAction> getActions()
	{
		if (_actions == null)
		{
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(_actions);
	}
	
	public void addAction(final ExternalAction action)
	{
		if (action == null)
		{
			throw new NullPointerException("action");
		}
		if (_actions == null)
		{
			// The list is created only when the first action arrives.
			_actions = new ArrayList<ExternalAction>(5);
		}
		_actions.add(action);
	}
	
	private String _title;
    private String _detailed_description;
    private String[] _solutions;
	private String _image_name;
	private String _image_url;
	private String _image_tip;
	private String _help_file;
	private List<ExternalAction> _actions;

	private static final long serialVersionUID = 5989906339645323813L;
	
	/**
	 * Immutable once built. The constructor rejects a null description or destination with a
	 * NullPointerException naming the argument.
	 */
	public static class ExternalAction implements Serializable
	{
		public ExternalAction(final String description, final URL destination)
		{
			if (description == null)
			{
				throw new NullPointerException("description");
			}
			_description = description;
			if (destination == null)
			{
				throw new NullPointerException("destination");
			}
			_destination = destination;
		}
		
		public String getDescription()
		{
			return _description;
		}
		
		public URL getDestination()
		{
			return _destination;
		}
		
		private final String _description;
		private final URL _destination;
		
		private static final long serialVersionUID = 1L;
	}
}  // DetailedError

package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.util.Set;

/**
 * Implementations are cloned when their data-source references change, so they must support clone.
 */
public interface HttpExtractor extends Actor, Cloneable
{
	/**
	 * @deprecated
	 */
	@Deprecated
	public static final int PRIORITY_DEPENDENT = 1000;

	/**
	 * @deprecated
	 */
	@Deprecated
	public static final int PRIORITY_DEFAULT   = 100;

	/**
	 * Whether this extractor relies on the presence of an entity body.
	 * @return True if an entity is required to perform the extraction.
	 */
	public boolean requiresContent();

	/**
	 * Performs the data extract against the specified request / response pair
	 * storing any values into the user state objects.
	 * @param req Request pair
	 * @param resp Response pair
	 * @param state User state
	 * @param source_assembler Assembler for data source values
	 * @throws ExtractorSourceNotFoundException
	 * @throws OutOfDataError
	 */
	public void extractData( HttpRequest req, HttpResponse resp, UserState state, DataSourceAssembler source_assembler )
		throws ExtractorSourceNotFoundException, OutOfDataError;

	/**
	 * The tag set here is what isTagged compares against, ignoring case.
	 */
	void setTag(String extractor_tag);

	/**
	 * @return String may be null
	 */
	String getTag();

	/**
	 * Returns true if the extractor's tag or "id" attribute is equalsIgnoreCase to the tag specified
	 * @param tag
	 * @return true if there is a case-insenstive match. Returns false in the event the tag is null or
	 * the extractor has a null tag.
	 */
	boolean isTagged(String tag);

	/**
	 * @return primary variable name extractor uses to store its value
	 */
	String getVariableName();

	/**
	 * @return set of variables that are used by the extractor
	 */
	Set<String> getUserVariableNames();

	/**
	 * @deprecated
	 */
	@Deprecated
	String getDependantVariable();

	/**
	 * @deprecated
	 */
	@Deprecated
	int    getPriority();

	/**
	 * Whether this extractor is required.
	 */
	boolean isRequired();

	/**
	 * @return the values this extractor is matched by (e.g. the variable names it assigns).
	 */
	Set<Object> getMatchComponents();

	/**
	 * @return the part of the response the extractor searches; the content unless it says otherwise.
	 */
	default HttpMessageFilter getHttpMessageFilter() {
		return HttpMessageFilters.CONTENT;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.actors.Actor#getDescription()
	 */
	CharSequence getDescription();

	/**
	 * Redeclared public so callers holding only the interface type can clone.
	 */
	Object clone() throws CloneNotSupportedException;
}

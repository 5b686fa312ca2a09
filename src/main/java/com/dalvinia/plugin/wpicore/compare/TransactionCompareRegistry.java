/*
 * Supplies the compare factories: four built-in ones, covering headers and content for both
 * request and response, plus any contributed through the transactionCompareViewer extension point.
 * getSelectableFactories returns the built-ins followed by the contributed factories for the
 * drop-down menu. createEmbeddedComparison instead returns the input from the first contributed
 * factory that matches the error response's content type and can compare the error against its
 * root test case. That input uses half zoom with structure hidden, and removeEmbeddedRestrictions
 * clears both settings.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.diff.ContentCompare;
import com.dalvinia.plugin.wpicore.compare.diff.HeadersCompare;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class TransactionCompareRegistry
{

	/**
	 * Order matters: the delegate uses the last entry, response content, as the default compare
	 * type and puts a separator after the first two menu items, which are the request comparisons.
	 */
	static final CompareInputFactory[] DEFAULT_FACTORIES = {
		new HeadersCompare(true),
		new ContentCompare(true),
		new HeadersCompare(false),
		new ContentCompare(false)
	};

	private static IConfigurationElement[] getCustomCompareViewers()
	{
		// Queried again on each call, so the registry's current contributions are used every time.
		return Platform.getExtensionRegistry()
				.getExtensionPoint("com.dalvinia.wpicore", "transactionCompareViewer")
				.getConfigurationElements();
	}

	/**
	 * Returns null when there is no response or it has no Content-Type header.
	 */
	private static String getBaseContentType(iTransactionSelection selection)
	{
		HttpResponse response = selection.getResponse();
		if (response == null)
			return null;
		HeaderValueAttributesMap map = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		return (map == null ? null : map.getBaseValue());
	}

	/**
	 * Clears the zoom and hide-structure properties set for embedded comparisons.
	 * @param eip Editor input
	 */
	public static void removeEmbeddedRestrictions(CompareEditorInput eip)
	{
		CompareConfiguration cc = eip.getCompareConfiguration();
		cc.setProperty(CompareInputFactory.PROPERTY_ZOOM, null);
		cc.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, null);
	}

    public static CompareEditorInput createEmbeddedComparison(ErrorSelection selection)
    {
    	// Embedded compare disabled in the system properties.
    	if (!SystemProperties.getInstance().willAllowEmbeddedBrowserCompare())
    		return null;

    	// A null content type matches only elements that declare no contentType attribute.
    	String content_type = getBaseContentType(selection);

	    for (IConfigurationElement element : getCustomCompareViewers()) {
	    	String ale_name = element.getName();
	    	if (!ELEMENT_FACTORY.equals(ale_name)) {
	    		Debug.log.out("TransactionCompareRegistry.createEmbeddedComparison() - unexpected configuration element \""
	    				+ ale_name + "\" in transactionCompareViewer extension point");
	    		continue;
	    	}
	    	String required_content_type = element.getAttribute(ATTR_CONTENT_TYPE);
			// An element without contentType accepts any response; one with it needs an exact,
			// case-sensitive match.
			if ((required_content_type != null) && !required_content_type.equals(content_type))
				continue;
	    	try {
				// A new factory instance is created on each call. A class that is not a
				// CompareInputFactory throws ClassCastException, which the RuntimeException
				// handler below logs before the loop moves on.
				CompareInputFactory factory = (CompareInputFactory) element.createExecutableExtension(ATTR_CLASS);
				// Both the selected message and comparability against the root test case must hold
				// before any configuration is built.
				if ((factory.canCompare(selection)) && (factory.canCompare(selection, selection.getRootTestcase()))) {
					CompareConfiguration cc = factory.createCompareConfiguration();
					cc.setRightEditable(false);
					cc.setRightLabel(TextFactory.getText("Recorded"));
					cc.setLeftEditable(false);
					cc.setLeftLabel(getErrorLabel(selection));
			        // Half zoom and hidden structure tune the compare view for embedded display.
			        cc.setProperty(CompareInputFactory.PROPERTY_ZOOM, Float.valueOf(0.5f));
		            cc.setProperty(CompareInputFactory.PROPERTY_HIDE_STRUCTURE, Boolean.TRUE);
					CompareEditorInput eip = factory.createEmbeddedEditorInput(cc, selection);
					// A null input falls through, so later elements still get a chance.
					if (eip != null)
						return eip;
				}
			} catch (RuntimeException e) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - error creating compare input", e);
			} catch (CoreException e) {
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unable to initialize factory", e);
				WpiCore.getDefault().getLog().log(e.getStatus());
			}
	    }
	    // Reached when no contributed element produced an input, including when there are none.
	    return null;
    }

    /**
     * Picks the label by subtype: the playback error's description, the replay error's title,
     * otherwise the test case name.
     */
    private static String getErrorLabel(ErrorSelection selection)
    {
		if (selection instanceof PlaybackErrorSelection)
			return ((PlaybackErrorSelection) selection)._error.getDescription();
		else if (selection instanceof ReplayErrorSelection)
			return ((ReplayErrorSelection) selection).getTitle();
		else
			return selection.getTestcase().getName();
    }

	/**
	 * Creates and returns the list of <code>CompareInputFactory</code> objects to generate the body and header menu items.
	 * @see TransactionCompareActionDelegate
	 * @return List of <code>CompareInputFactory</code> objects
	 */
	public static List<CompareInputFactory> getSelectableFactories()
	{
		IConfigurationElement[] custom_viewers = getCustomCompareViewers();
		// Capacity counts every element, although unexpected or failing ones are skipped.
		List<CompareInputFactory> factories = new ArrayList<>(TransactionCompareRegistry.DEFAULT_FACTORIES.length + custom_viewers.length);
		Collections.addAll(factories, TransactionCompareRegistry.DEFAULT_FACTORIES);

	    for (IConfigurationElement element : custom_viewers) {
	    	String ale_name = element.getName();
	    	if (!ELEMENT_FACTORY.equals(ale_name)) {
	    		Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unexpected configuration element \""
	    				+ ale_name + "\" in transactionCompareViewer extension point");
	    		continue;
	    	}
	    	try {
				CompareInputFactory factory = (CompareInputFactory) element.createExecutableExtension(ATTR_CLASS);
				factories.add(factory);
			} catch (CoreException e) {
				// A factory that fails to initialize is logged to both the debug log and the
				// plug-in log, and is left out; the remaining elements are still processed.
				Debug.log.out("TransactionCompareRegistry.getSelectableFactories() - unable to initialize factory", e);
				WpiCore.getDefault().getLog().log(e.getStatus());
			}
	    }
	    return factories;
	}

	/**
	 * Element and attribute names expected in the extension point's markup.
	 */
	private static final String ELEMENT_FACTORY = "compareFactory";
	private static final String ATTR_CONTENT_TYPE = "contentType";
	private static final String ATTR_CLASS = "class";
}

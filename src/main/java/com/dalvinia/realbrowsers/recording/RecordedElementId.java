/*
 * Identifies a recorded element by its event's document id, page URL and raw XPath. Two ids are
 * equal, and hash alike, only when all three match, so they work as map or set keys.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.locators.xpath.RawXPathBuilder;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

public class RecordedElementId
{
	private Long    _document_id;
	private String  _url;
	private String  _xpath;
	
	
	public RecordedElementId(RecordedBrowserEvent event, Element element)
	{
		_document_id = event.document_id;
		_url         = event.url;
		// The XPath is computed once, at construction, from the element's position.
		_xpath       = new RawXPathBuilder().getXPath(element).getXPath();
	}
	

	@Override
	public boolean equals(Object obj)
	{
		if ( ! (obj instanceof RecordedElementId) )   return false;
		
		RecordedElementId other = (RecordedElementId) obj;
		
		if (   _document_id.equals(other._document_id)
			&& _url.equals(other._url)
			&& _xpath.equals(other._xpath)
		   )
			return true;
		else
			return false;
	}
	

	@Override
	public int hashCode()
	{
		// XOR of the same three fields that equals compares, so equal ids always hash alike.
		return _document_id.hashCode() ^ _url.hashCode() ^ _xpath.hashCode();
	}
	
}

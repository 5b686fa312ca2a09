package com.dalvinia.realbrowsers.recording.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvinia.realbrowsers.recording.BackButtonDetector;

import java.io.IOException;

import org.junit.Test;

/**
 * Reading the events the recorder extension sends, and the element rules the recorder builds
 * steps from.
 */
public class RecordedBrowserEventTest
{
	private static final String CHANGE_EVENT =
		"{\"type\":\"change\",\"url\":\"http://site/form\",\"document_id\":7,\"iframe\":false,"
		+ "\"unknown_field\":1,"
		+ "\"target_element\":{\"tagName\":\"SELECT\",\"value\":\"b\","
		+ "\"attributes\":{\"Name\":\"choice\"},"
		+ "\"computedStyle\":{\"Display\":\"None\"},"
		+ "\"children\":[{\"tagName\":\"OPTION\",\"value\":\"a\",\"text\":\"First\"},"
		+ "{\"tagName\":\"OPTION\",\"value\":\"b\",\"text\":\"Second\"}]}}";

	@Test
	public void parsesExtensionEvent() throws IOException
	{
		RecordedBrowserEvent event = RecordedBrowserEvent.parseEvent(CHANGE_EVENT);

		assertEquals(BrowserEventType.change, event.type);
		assertEquals("http://site/form", event.url);
		assertEquals(Long.valueOf(7), event.document_id);
		assertEquals(CHANGE_EVENT, event.event_source);
		assertTrue(event.received_time > 0);
		assertNull(event.getId());

		Element element = event.getElement();
		assertEquals(ElementTag.SELECT, element.getTagName());
		// attribute and style lookups ignore case
		assertEquals("choice", element.getAttribute("name"));
		assertFalse(element.isVisible());
		assertEquals("Second", element.getSelectedOption().text);
		assertFalse(InputType.isTextInput(element));
	}

	@Test
	public void rejectsTextThatIsNoEvent()
	{
		for (String text : new String[] { "{\"type\":", "" })
		{
			try
			{
				RecordedBrowserEvent.parseEvent(text);
				fail("accepted: " + text);
			}
			catch (IOException expected)
			{
			}
		}
	}

	@Test
	public void tagsCompareWithoutCase()
	{
		assertEquals(ElementTag.INPUT, new ElementTag("input"));
		assertEquals(ElementTag.INPUT.hashCode(), new ElementTag("input").hashCode());
		assertFalse(ElementTag.INPUT.equals(ElementTag.TEXTAREA));

		Element input = new Element();
		input.setTagName(new ElementTag("input"));
		assertTrue(InputType.isTextInput(input));
		input.attributes.put("type", "checkbox");
		assertFalse(InputType.isTextInput(input));
	}

	@Test
	public void backNavigationAsFirstRecordedPageAddsNoStep() throws IOException
	{
		RecordedBrowserEvent back = RecordedBrowserEvent.parseEvent("{\"type\":\"onCommitted\",\"url\":\"http://site/\","
			+ "\"transitionType\":\"link\",\"transitionQualifiers\":[\"forward_back\"]}");
		assertNull(new BackButtonDetector().checkForBackButtonPress(back));
	}
}

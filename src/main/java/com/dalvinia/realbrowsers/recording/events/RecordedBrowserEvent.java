package com.dalvinia.realbrowsers.recording.events;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * One event sent by the recorder extension of the browser, read from its JSON form. The field
 * names are the names the extension uses.
 */
public class RecordedBrowserEvent implements Serializable
{
	/** What happened. */
	public BrowserEventType type;
	/** Url of the document the event happened in. */
	public String url;
	/** Title of that document. */
	public String title;
	/** Navigation events: how the navigation was started, e.g. "link" or "typed". */
	public String transitionType;
	/** Navigation events: further qualifiers, e.g. "server_redirect" or "forward_back". */
	public List<String> transitionQualifiers;
	/** Identifies the document (page or frame) the event happened in. */
	public Long document_id;
	/** Whether the event happened inside a frame. */
	public boolean iframe;
	/** The frame element the event happened in, if known. */
	public Element frame_element;
	/** The element the event happened on. */
	public Element target_element;
	/** Keypress events: the key typed. */
	public String pressed_key;
	/** Verification events: the {@link VerifyType} name. */
	public String verify_type;
	/** Verification events: the text selected for the verification. */
	public String verify_text;
	/** The JSON text the event was read from. */
	public transient String event_source;
	/** When the event reached the recorder, in milliseconds. */
	public long received_time;

	/**
	 * Reads an event from the JSON text sent by the extension. Fields the extension sends that
	 * are not known here are ignored.
	 * 
	 * @throws IOException the text is not a JSON event
	 */
	public static RecordedBrowserEvent parseEvent(String json) throws IOException
	{
		RecordedBrowserEvent event;
		try
		{
			event = GSON.fromJson(json, RecordedBrowserEvent.class);
		}
		catch (JsonParseException e)
		{
			throw new IOException("Invalid browser event: " + e.getMessage(), e);
		}
		if (event == null)
		{
			throw new IOException("Empty browser event");
		}
		event.event_source = json;
		event.received_time = System.currentTimeMillis();
		return event;
	}

	/**
	 * @return the element the event happened on
	 */
	public Element getElement()
	{
		return target_element;
	}

	/**
	 * @return the id given to the event by the recording, {@code null} until it is added to one
	 */
	public Object getId()
	{
		return _id;
	}

	public void setId(Object id)
	{
		_id = id;
	}

	@Override
	public String toString()
	{
		return event_source != null ? event_source : String.valueOf(type) + " " + url;
	}

	private Object _id;

	private static final transient Gson GSON = new Gson();
	private static final long serialVersionUID = -6312862513190127047L;
}

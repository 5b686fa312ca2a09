package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.TextFactory;

import java.io.Serializable;

/**
 * A class that logs the occurrence of some event in the course of a Testcase Replay
 * This is essentially a log entry, with associated event.
 */
public class BrowserTestcaseEvent implements Serializable {
	private final BrowserTestcaseEventType _type;
	private final String _additional_message;
	/**
	 * Not final; the elapsed time is set after the event is created.
	 */
	private long _event_time;
	public long getElapsedTime() { return _event_time; }
	public void setElapsedTime(long elapsed_time) { _event_time = elapsed_time; }
	/**
	 * Gives the localized base message, followed by ": " and the extra message when one was
	 * supplied.
	 */
	public final String getHumanReadableDescription() {
		String description = getBaseMessage();
		if (_additional_message != null) {
			description += ": " + _additional_message;
		}
		return description;
	}
	public BrowserTestcaseEvent(BrowserTestcaseEventType type) {
		_type = type;
		_additional_message = null;
	}
	public BrowserTestcaseEvent(BrowserTestcaseEventType type, String additional_messsage) {
		_type = type;
		_additional_message = additional_messsage;
	}
	public BrowserTestcaseEventType getType() {
		return _type;
	}
	/**
	 * Message for things that are not part of a singular step,
	 * that is to say, global events for this testcase replay
	 * @return
	 */
	protected String getBaseMessage() {
		// The text key is built from the enum constant name, so renaming a constant needs a
		// matching text entry.
		return TextFactory.getText("BrowserTestcaseEvent."+_type.name());
	}
	private static final long serialVersionUID = 2365037926260885100L;
}

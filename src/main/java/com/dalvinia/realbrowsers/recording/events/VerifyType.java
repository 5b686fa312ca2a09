package com.dalvinia.realbrowsers.recording.events;

/**
 * The verifications the recorder extension can add. The names are the strings the extension
 * sends as the event's verify_type.
 */
public enum VerifyType
{
	page_title,
	page_url,
	element_text,
	element_exists,
	element_visible,
	element_clickable,
	selection_on_page,
	selection_in_element,
	selection_equals_element,
	field_value,
	field_selected,
	field_not_selected
}

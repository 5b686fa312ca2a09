/*
 * Defines a panel for building an extractor that takes the text lying between a prefix and a
 * suffix in an HTTP response, with a live preview of the result. The constructor builds the
 * controls and preselects a content decoding from the response Content-Type. setData must be
 * called next: it stores the response document, fills the fields and attaches the position
 * trackers and listeners. Each edit goes through a tracker that updates the shared _positions
 * array, then checkConfiguration re-locates both anchors, cuts and decodes the text between them,
 * and reports message, validity, result and positions to the listener. createActor turns the
 * current fields into a StringDelimitedExtractor.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.ColorCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Extractor configuration panel. GUI element for editing the values of a
 * specialized variable extractor.
 * 
 */
public class StringDelimitedExtractorConfigurationPanel extends Composite {
	/**
	 * Extractor configuration panel constructor.
	 * 
	 * @param a_parent_composite
	 *            - parent SWT composite
	 * @param a_config_listener
	 *            - feedback class
	 * @param an_http_response
	 *            - context http response
	 */
	public StringDelimitedExtractorConfigurationPanel(
			final Composite a_parent_composite,
			final ExtractonConfigurationListener a_config_listener,
			final HttpResponse an_http_response) {
		super(a_parent_composite, 0);

		// The same charset is used both ways: convertAnchor decodes stored anchor bytes for
		// display and getSearchKeyFrom encodes typed anchors back to bytes.
		_charset = an_http_response.getContentTextCharset();

		_config_listener = a_config_listener;
		// Full-width rows (description, anchor labels and fields, check box) span both columns;
		// the count, name and decoding rows pair a right-aligned label with its control.
		setLayout(new GridLayout(2, false));

		Label t_label_item = new Label(this, SWT.WRAP | SWT.LEFT);
		t_label_item.setText(TextFactory
                .getText("StringDelimitedExtractorConfigurationPanel.description"));
		t_label_item.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true,
				false, 2, 1));

		t_label_item = new Label(this, SWT.LEFT);
		t_label_item.setText(TextFactory.getText("Prefix"));
		t_label_item.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 2, 1));

		Text t_prefix = new Text(this, SWT.BORDER);
		t_prefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1));
		// Index 0 is the prefix and index 1 the suffix; the position trackers and _positions use
		// the same indexes.
		_anchors[0] = t_prefix;

		Label t_label = new Label(this, SWT.LEFT);
		t_label.setText(TextFactory.getText("Suffix"));
		t_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
				2, 1));

		Text t_suffix = new Text(this, SWT.BORDER);
		t_suffix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				2, 1));
		_anchors[1] = t_suffix;

		Label t_label_second = new Label(this, SWT.RIGHT);
		t_label_second
                .setText(TextFactory
                        .getText("ExtractorConfigurationPanel.instance_count"));
		t_label_second.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		_instance_counter = new Spinner(this, SWT.BORDER);
		// A count of 1 selects the first occurrence of the prefix; the spinner cannot go lower.
		_instance_counter.setMinimum(1);
		_instance_counter.setMaximum(Integer.MAX_VALUE);
		_instance_counter.setDigits(0);
		_instance_counter.setSelection(1);
		_instance_counter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false));

		Label t_label_variable_name = new Label(this, SWT.RIGHT);
		t_label_variable_name
                .setText(TextFactory
                        .getText("ExtractorConfigurationPanel.variable_name"));
		t_label_variable_name.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false));

		_variable_name = new Combo(this, SWT.BORDER);
		_variable_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		Label t_label_decode_content = new Label(this, SWT.RIGHT);
		t_label_decode_content
                .setText(TextFactory
                        .getText("ExtractorConfigurationPanel.apply_content_decoding"));
		t_label_decode_content.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false));

		_decode_content = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		_decode_content.setItems(new String[] { DECODE_OPTION_NONE,
				DECODE_OPTION_HTML, DECODE_OPTION_JAVASCRIPT });
		// Index into the three items above: 0 none, 1 HTML/XML, 2 Javascript. Example: a base
		// value "text/html" contains "html" and picks 1, "application/javascript" picks 2, and a
		// missing header or "text/plain" keeps 0.
		int t_option = 0;
		HeaderValueAttributesMap t_header_value = an_http_response.getHeaders()
				.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (null != t_header_value) {
			String t_content_type = t_header_value.getBaseValue();
			if (null != t_content_type) {
				// Tested before "javascript", so a type containing both html or xml and javascript
				// gets HTML decoding.
				if (t_content_type.indexOf("html") >= 0
						|| t_content_type.indexOf("xml") >= 0) {
					t_option = 1;
				} else if (t_content_type.indexOf("javascript") >= 0) {
					t_option = 2;
				}
			}
		}

		_decode_content.select(t_option);
		// Kept as the label so setData can restore it when it receives no extractor.
		_default_decode_mode = _decode_content.getItem(t_option);
		_decode_content.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false));

		_always_url_encode = new Button(this, SWT.CHECK);
		_always_url_encode
                .setText(TextFactory
                        .getText("ExtractorConfigurationPanel.always_url_encode"));
		_always_url_encode.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));
	}

	/**
	 * Store variable data in the editor controls.
	 * 
	 * @param an_extractor
	 *            - extractor
	 * @param a_response_content
	 *            - content
	 */
	public void setData(HttpExtractor an_extractor,
			IDocument a_response_content) {
		// Must be stored before the trackers below are created, because each AnchorPosition builds
		// its finder over this document in its constructor.
		_response_content = a_response_content;
		if (an_extractor instanceof StringDelimitedExtractor) {
			StringDelimitedExtractor t_sb_extractor = (StringDelimitedExtractor) an_extractor;

			// Fields are filled before this method attaches its listeners, so on the first call
			// these setText calls trigger no tracking.
			_anchors[0].setText(convertAnchor(t_sb_extractor.getPrefixAnchor()));
			_anchors[1].setText(convertAnchor(t_sb_extractor.getSuffixAnchor()));
			_instance_counter.setSelection(t_sb_extractor.getMatchCount());
			_variable_name.setText(t_sb_extractor.getVariableName());

			// The decoder's class picks the option; any other decoder, or none at all, maps to the
			// "none" option.
			IVariableDecoder t_decoder = t_sb_extractor.getDecoder();
			if (t_decoder instanceof EntityDecoder) {
				selectDecoderMode(DECODE_OPTION_HTML);
			} else if (t_decoder instanceof JavascriptDecoder) {
				selectDecoderMode(DECODE_OPTION_JAVASCRIPT);
			} else {
				selectDecoderMode(DECODE_OPTION_NONE);
			}

			_always_url_encode.setSelection(t_sb_extractor
					.isUrlEncodingRequired());

		} else if (an_extractor == null) {
			// A null extractor gives a blank form with the Content-Type default decoding, leaving
			// the variable name as it is; an extractor of any other type leaves every field
			// untouched.
			_anchors[0].setText(""); //$NON-NLS-1$
			_anchors[1].setText(""); //$NON-NLS-1$
			_instance_counter.setSelection(1);
			selectDecoderMode(_default_decode_mode);
			_always_url_encode.setSelection(false);
		}

		// Each new tracker starts with an empty _last_value. The prefix tracker also listens to
		// the spinner, so a count change re-locates the prefix.
		_prefix_position = new PrefixPosition();
		_anchors[0].addModifyListener(_prefix_position);
		_instance_counter.addModifyListener(_prefix_position);
		// The suffix tracker searches from the end of the prefix position, so index 0 must be
		// located first.
		_suffix_position = new AnchorPosition(1);
		_anchors[1].addModifyListener(_suffix_position);
		_variable_name.addListener(SWT.Modify, _check_state_listener);
		_decode_content.addListener(SWT.Selection, _check_state_listener);
		_always_url_encode.addListener(SWT.Selection, _check_state_listener);
		// Gives the listener a preview for the loaded values without waiting for an edit.
		checkConfiguration();
	}

	/**
	 * Select decoding mode.
	 * 
	 * @param a_mode
	 *            - label of mode in the submenu
	 */
	private void selectDecoderMode(final String a_mode) {
		// indexOf gives -1 for a label that is not in the combo, such as HTML after it was
		// removed; SWT ignores an out-of-range index, so the selection then stays unchanged.
		_decode_content.select(_decode_content.indexOf(a_mode));
	}

	/**
	 * Check configuration parameters. Reports filled in values to the
	 * configuration listener.
	 */
	void checkConfiguration() {
		locateAnnotationPositions();

		// When a required field is empty the message is dropped, leaving the validity flag to
		// signal the problem; the result and positions are still passed.
		if (!isConfigOk()) {
			_message = null;
		}

		// _positions is the live array the trackers write into.
		_config_listener.updateState(_message, isConfigOk(), _result,
				_positions);
	}

	/**
	 * Check that all fields are filled in.
	 * 
	 * @return true if fields are Ok.
	 */
	private boolean isConfigOk() {
		// Both anchors and the variable name must be non-empty; the instance count and decoding
		// choices are never rejected.
		for (Text t_anchor : _anchors) {
			if (!verifyFieldFilled(t_anchor)) {
				return false;
			}
		}
		if (!verifyFieldFilled(_variable_name)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Set values in the variable name selection box.
	 * 
	 * @param an_array
	 *            - variable names
	 */
	public void suggestVariables(final String[] an_array) {
		_variable_name.setItems(an_array);
		// Selecting the first suggestion puts it into the name field.
		if (an_array.length > 0) {
			_variable_name.select(0);
		}
	}

	/**
	 * Mark the variable name field as valid or invalid.
	 * 
	 * @param is_ok
	 *            - indicator of variable name filled in correctly
	 */
	public void setVariablesOk(final boolean is_ok) {
		// A null background restores the control's default color.
		_variable_name.setBackground(is_ok ? null : ColorCache.RED_BG);
	}

	/**
	 * Test if a configuration item nas a value.
	 * 
	 * @param a_control
	 *            - test controls.
	 * 
	 * @return true if the text or combo field is not empty, otherwise false
	 */
	public static boolean verifyFieldFilled(Control a_control) {
		if (a_control instanceof Text) {
			return ((Text) a_control).getText().length() > 0;
		} else if (a_control instanceof Combo) {
			return ((Combo) a_control).getText().length() > 0;
		} else {
			// Any control other than Text or Combo counts as unfilled.
			return false;
		}
	}

	/**
	 * Locate positions of patterns in the document.
	 */
	private void locateAnnotationPositions() {
		// Both outputs are cleared first so a failed lookup never reports a stale result.
		_message = null;
		_result = null;
		// The prefix must be looked up first: its getPosition stores index 0, which the suffix
		// lookup reads as its starting point.
		Position t_prefix_position = _prefix_position.getPosition();
		if (t_prefix_position == null) {
			_message = TextFactory
                    .getText("ExtractorConfigurationPanel.message_not_found");
			return;
		}
		Position t_suffix_position = _suffix_position.getPosition();
		if (t_suffix_position == null) {
			_message = TextFactory
                    .getText("ExtractorConfigurationPanel.message_not_found");
			return;
		}
		// The result runs from the first character after the prefix to the first character of the
		// suffix. Example: a prefix at offset 10 with length 4 gives 14, and a suffix at 20 yields
		// the 6 characters 14 to 19.
		int t_prefix_end = t_prefix_position.offset + t_prefix_position.length;

		try {
			_result = _response_content.get(t_prefix_end, t_suffix_position.offset
					- t_prefix_end);
			// The preview applies only the chosen visual decoding around NULL_DECODER, unlike
			// createActor's decoder, which wraps the URL encoder when the check box is set.
			_result = getVisualDecoder(IVariableDecoder.NULL_DECODER)
					.toDecodedForm(CharBuffer.wrap(_result));
			// When the check box is clear and isEncodingIndifferent reports false, the preview is
			// URL-decoded; if decodeSequence throws IllegalArgumentException the text is shown
			// undecoded.
			if (!_always_url_encode.getSelection()
					&& !URLDecoder.isEncodingIndifferent(_result)) {
				try {
					_result = com.aldelix.util.URLDecoder
							.decodeSequence(_result);
				} catch (IllegalArgumentException e) {
					// Keep the original result
				}
			}
		} catch (BadLocationException e) {
			// A BadLocationException from the document becomes the reported message and leaves
			// _result null.
			_message = e.getLocalizedMessage();
		}
	}

	/**
	 * Decode anchor bytes into text using the response charset.
	 * 
	 * @param an_anchor
	 *            - anchor
	 * @return decoded anchor
	 */
	private String convertAnchor(final ByteBuffer an_anchor) {
		// Decodes the bytes from the buffer's position to its limit with the response charset.
		return _charset.decode(an_anchor).toString();
	}

	/**
	 * Extract string data from the GUI control and return it as byte array.
	 * 
	 * @param a_text
	 *            - GUI data access
	 * @return encoded data
	 */
	private byte[] getSearchKeyFrom(Text a_text) {
		ByteBuffer t_bytes = _charset.encode(a_text.getText());
		// The encoded buffer's backing array can be larger than its content, so exactly
		// remaining() bytes are copied into a new array.
		byte[] t_byte_array = new byte[t_bytes.remaining()];
		t_bytes.get(t_byte_array);
		return t_byte_array;
	}

	/**
	 * Get configured variable translation rule.
	 * 
	 * @return decoder.
	 */
	private IVariableDecoder getConfiguredDecoder() {
		// Form URL encoding is the inner pass only when the check box is set; otherwise the visual
		// decoder wraps the no-op decoder.
		IMultiPassVariableDecoder t_decoder = IVariableDecoder.NULL_DECODER;
		if (_always_url_encode.getSelection()) {
			t_decoder = URLEncoder.FORM_URL_ENCODER;
		}
		return getVisualDecoder(t_decoder);
	}

	/**
	 * Get configured visual variable translation rule.
	 * 
	 * @param the_inner_decoder
	 *            - non visual decoder specification
	 * @return decoder.
	 */
	private IVariableDecoder getVisualDecoder(
			final IMultiPassVariableDecoder the_inner_decoder) {
		IVariableDecoder t_decoder = the_inner_decoder;
		// Matched by label text, so the DECODE_OPTION constants must equal the combo items.
		String t_option = _decode_content.getText();
		if (t_option.equals(DECODE_OPTION_JAVASCRIPT)) {
			t_decoder = new JavascriptDecoder(the_inner_decoder);
		} else if (t_option.equals(DECODE_OPTION_HTML)) {
			try {
				t_decoder = EntityDecoder.getHtmlEntityDecoder(the_inner_decoder);
			} catch (IOException an_exception) {
				// If the HTML entity decoder cannot be loaded, the option is removed for the
				// panel's lifetime, none is selected and an error dialog is shown; the inner
				// decoder is returned as is, so extraction continues without entity decoding.
				_decode_content.remove(DECODE_OPTION_HTML);
				selectDecoderMode(DECODE_OPTION_NONE);
				ErrorDialog.openError(getShell(), null, null, new Status(
						IStatus.ERROR,
						"com.dalvinia.wpicore",
                        "ExtractorConfigurationPanel.html_decoder_unavailable",
						an_exception));
			}
		}
		return t_decoder;
	}

	/**
	 * Create the extractor from the current configuration.
	 * 
	 * @return extractor template.
	 */
	protected HttpExtractor createActor() {
		// Anchors are stored as bytes in the response charset; the count, decoder and name are
		// read from the controls as they stand, with no validity check here.
		HttpExtractor t_extractor = new StringDelimitedExtractor(
				getSearchKeyFrom(_anchors[0]), getSearchKeyFrom(_anchors[1]),
				_instance_counter.getSelection(), getConfiguredDecoder(),
				_variable_name.getText());
		return t_extractor;
	}

	/**
	 * Get variables from actors.
	 * 
	 * @return array of strings
	 */
	public String[] getVariableNames() {
		// Always exactly one name, the current combo text, which may be empty.
		String[] t_variables = new String[1];
		t_variables[0] = _variable_name.getText();
		return t_variables;
	}

	/**
	 * Modification routine. Checks configuration validity on every field
	 * modification.
	 * 
	 * 
	 */
	class AnchorPosition implements ModifyListener {
		/**
		 * Create a position tracker for the anchor field at the given index.
		 * 
		 * @param an_index
		 *            - field index
		 */
		AnchorPosition(int an_index) {
			_index = an_index;
			// The finder is bound to the document present at construction, so a new document needs
			// new trackers.
			_finder = new FindReplaceDocumentAdapter(_response_content);
		}

		/**
		 * Handles typing in this tracker's own anchor field and keeps the cached position only
		 * when it can be updated cheaply.
		 */
		public void modifyText(ModifyEvent an_event) {
			// PrefixPosition also gets spinner events but routes them elsewhere before calling
			// this; any other widget is ignored.
			if (an_event.widget != _anchors[_index]) {
				return;
			}

			String t_new_value = _anchors[_index].getText();
			// Clears this position and every later one, so a prefix edit also invalidates the
			// suffix position that was searched from it.
			Position t_old_position = getOldPosition();
			// Quick path: when the new text extends the old one, each occurrence of it is also an
			// occurrence of the old text, so its first match lies at or after the old match.
			// Example: old "ab" at 7, new "abc" is searched from 7.
			if (t_old_position != null && canQuickFind(t_new_value)) {
				try {
					IRegion t_region = findNext(t_old_position.offset,
							t_new_value);
					// A miss leaves the position null, so getPosition does a full search during
					// checkConfiguration.
					if (t_region != null) {
						t_old_position.offset = t_region.getOffset();
						t_old_position.length = t_new_value.length();
						_positions[_index] = t_old_position;
					}
				} catch (BadLocationException an_exception) {
					Debug.log.out(
							"StringDelimitedExtractorConfigurationPanel$AnchorPosition", an_exception); //$NON-NLS-1$
				}
			}
			// Recorded even when the quick path was skipped, as the base for the next edit's
			// startsWith test.
			_last_value = t_new_value;

			checkConfiguration();
		}

		protected boolean canQuickFind(String a_new_value) {
			// An empty _last_value lets any new text pass; the quick path still needs a cached
			// position.
			return a_new_value.startsWith(_last_value);
		}

		protected IRegion findNext(int an_offset, String a_text)
				throws BadLocationException {
			// Forward, case-sensitive, plain-text search from the offset, matching anywhere rather
			// than whole words; returns null on no match.
			return _finder.find(an_offset, a_text, true, true, false, false);
		}

		protected Position getOldPosition() {
			Position t_old_position = _positions[_index];
			// Later anchors are found relative to earlier ones, so clearing from _index onward
			// keeps earlier positions valid.
			for (int ii = _index; ii < _positions.length; ii++) {
				_positions[ii] = null;
			}
			return t_old_position;
		}

		protected IRegion locateOffset() throws BadLocationException {
			// Reached only for the suffix (index 1); it reads the prefix position that
			// locateAnnotationPositions has already filled.
			Position t_previous_position = _positions[_index - 1];
			return findNext(t_previous_position.offset
					+ t_previous_position.length, _last_value);
		}

		/**
		 * Returns the cached position, or searches for the field's current text and caches a hit;
		 * null means not found.
		 */
		public Position getPosition() {
			Position t_position = _positions[_index];
			if (t_position == null) {
				// Synced from the field because the full search uses _last_value as its search
				// text.
				_last_value = _anchors[_index].getText();
				try {
					IRegion t_region = locateOffset();
					if (t_region != null) {
						t_position = new Position(t_region.getOffset(),
								t_region.getLength());
						_positions[_index] = t_position;
					}
				} catch (BadLocationException an_exception) {
					Debug.log.out(
							"StringDelimitedExtractorConfigurationPanel$AnchorPosition", an_exception); //$NON-NLS-1$
				}
			}
			return t_position;
		}

		/**
		 * The text the cached position was computed for; starts empty.
		 */
		String _last_value = ""; //$NON-NLS-1$

		private final FindReplaceDocumentAdapter _finder;

		protected final int _index;
	}

	/**
	 * Instance modification routine. Checks configuration validity on every
	 * field modification.
	 * 
	 * 
	 */
	class PrefixPosition extends AnchorPosition {
		PrefixPosition() {
			super(0);
		}

		/**
		 * One tracker is registered on both the prefix field and the spinner, so events are routed
		 * by their source.
		 */
		public void modifyText(ModifyEvent an_event) {
			if (an_event.widget == _instance_counter) {
				modifyInstance();
			} else {
				super.modifyText(an_event);
			}
		}

		/**
		 * Finds the Nth occurrence, N from the spinner, starting each search one past the previous
		 * match so overlapping matches count. Example: "ab" in "ab ab ab" with N = 3 hits 0, 3,
		 * then 6 and returns 6; "aa" in "aaa" with N = 2 returns 1. Fewer than N matches returns
		 * null.
		 */
		protected IRegion locateOffset() throws BadLocationException {
			IRegion t_region;
			// Recorded so modifyInstance and canQuickFind know which occurrence the cached
			// position holds.
			_last_instance = _instance_counter.getSelection();

			int t_current_position = -1;
			int t_remaining = _last_instance;
			// Step through the occurrences up to the selected instance
			do {
				t_region = findNext(t_current_position + 1, _last_value);
				if (t_region == null) {
					break;
				}
				t_current_position = t_region.getOffset();
			} while (--t_remaining > 0);
			return t_region;
		}

		protected boolean canQuickFind(String a_new_value) {
			// The quick path holds only for the first occurrence; the Nth match of a longer prefix
			// need not follow the Nth match of the shorter one, so later occurrences use a full
			// search.
			return _last_instance == 1 && super.canQuickFind(a_new_value);
		}

		private void modifyInstance() {
			int t_instances = _instance_counter.getSelection();
			Position t_old_position = getOldPosition();
			if (t_old_position != null && _last_value.length() > 0) {
				try {
					// Only an increase is handled step by step: from the cached match it searches
					// forward delta more times. Example: going from 2 to 4 with the 2nd match at
					// 12 searches from 13, then one past that hit. A decrease leaves delta
					// negative and the position cleared, which forces a full search.
					int t_delta = t_instances - _last_instance;
					while (t_delta > 0) {
						IRegion t_region = findNext(t_old_position.offset + 1,
								_last_value);
						if (t_region == null) {
							break;
						}
						t_old_position.offset = t_region.getOffset();
						--t_delta;
					}
					// Stored only when every step found a match; running out leaves it null, and
					// the full search then reports not found.
					if (t_delta == 0) {
						_positions[_index] = t_old_position;
					}
				} catch (BadLocationException an_exception) {
					Debug.log.out(
							"StringDelimitedExtractorConfigurationPanel$PrefixPosition", an_exception); //$NON-NLS-1$
				}
			}
			// Updated in every case so the next spinner change measures its delta from here.
			_last_instance = t_instances;
			checkConfiguration();
		}

		/**
		 * Stays 0 until the first full search, so canQuickFind refuses the quick path before any
		 * lookup has run.
		 */
		private int _last_instance;
	}

	/**
	 * Call check configuration listener.
	 */
	private final Listener _check_state_listener = new Listener() {
		// Shared by the variable name, decoding combo and check box; they move no anchor, so only
		// the preview and validity are refreshed.
		public void handleEvent(Event an_event) {
			checkConfiguration();
		}
	};

	/**
	 * Request check configuration on activation.
	 */
	public void activate() {
		// Reports the current state again without any field having changed.
		checkConfiguration();
	}

	/**
	 * Feedback facilities.
	 */
	private ExtractonConfigurationListener _config_listener;

	/**
	 * Status message reported to the configuration listener.
	 */
	private String _message = null;

	/**
	 * Extracted result.
	 */
	private CharSequence _result = null;

	/**
	 * Position trackers for the prefix and suffix anchors.
	 */
	private AnchorPosition _prefix_position;
	/**
	 * Both trackers are created in setData and stay null until then, so checkConfiguration must
	 * not run before setData.
	 */
	private AnchorPosition _suffix_position;

	/**
	 * Positions of prefix and suffix anchors.
	 */
	final Position[] _positions = new Position[2];

	/**
	 * Prefix and suffix anchor text fields.
	 */
	final Text[] _anchors = new Text[2];

	/**
	 * Response content access.
	 */
	IDocument _response_content;

	/**
	 * Enter variable name.
	 */
	private Combo _variable_name;
	
	/**
	 * Anchor instance countrer.
	 */
	Spinner _instance_counter;
	
	/**
	 * Perform url encoding.
	 */
	private Button _always_url_encode;
	
	/**
	 * Content decoding flag.
	 */
	private Combo _decode_content;
	
	/**
	 * Content decoding preselected from the response Content-Type, for new extractors.
	 */
	private final String _default_decode_mode;
	
	/**
	 * Fixed for the panel's lifetime from the response given to the constructor.
	 */
	private final Charset _charset;

	/**
	 * Localized labels that fill the decoding combo; setData, selectDecoderMode and
	 * getVisualDecoder all match against them.
	 */
	private static final String DECODE_OPTION_NONE = TextFactory
            .getText("None"); //$NON-NLS-1$
	private static final String DECODE_OPTION_HTML = TextFactory
            .getText("HTMLXML"); //$NON-NLS-1$
	private static final String DECODE_OPTION_JAVASCRIPT = TextFactory
            .getText("Javascript"); //$NON-NLS-1$
}

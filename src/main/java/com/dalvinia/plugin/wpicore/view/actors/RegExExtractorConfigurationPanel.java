/*
 * Lets the user define and preview a regular-expression extractor for an HTTP response. Every
 * widget edit runs checkConfiguration. It builds a trial RegExExtractor through createActor and
 * runs it against the response, using an empty parameter provider. It then reports a message, a
 * validity flag, a dump of the extracted variables and the match positions to be highlighted to
 * the ExtractonConfigurationListener. locateAnnotationPositions hands that result to
 * checkConfiguration through the shared fields _message, _result, _match_locations and
 * _pattern_valid. The search text comes from the IDocument passed to setData.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IMultiPassVariableDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.JavascriptDecoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.RegExExtractorMatch;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class RegExExtractorConfigurationPanel extends Composite {
	/**
	 * Lays the widgets out in a two-column grid. The pattern, counter, capture groups, decode
	 * combo and URL-encode checkbox all share _check_state_listener, so any change re-runs the
	 * trial extraction.
	 */
	public RegExExtractorConfigurationPanel(Composite parent,
			ExtractonConfigurationListener config_listener,
			HttpResponse response, Repository repo,
			HTTPTestCase testcase)
	{
		super(parent,SWT.NONE);
		_config_listener = config_listener;
		_charset = response.getContentTextCharset();
		_response = response;
		_repo = repo;
		_testcase = testcase;
		setLayout(new GridLayout(2, false));
		
		Label lblDesc = new Label(this, SWT.WRAP|SWT.LEFT);
		lblDesc.setText(TextFactory.getText("RegExExtractorConfigurationPanel.description"));
		lblDesc.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));
		
		Label lblRegEx = new Label(this, SWT.LEFT);
		lblRegEx.setText(TextFactory.getText("Regular_Expression"));
		lblRegEx.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,true,false,2,1));
		
		_pattern = new Text(this,SWT.BORDER|SWT.V_SCROLL|SWT.MULTI);
		_pattern.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		_pattern.addListener(SWT.Modify, _check_state_listener);
		
		final Label lblCount = new Label(this, SWT.RIGHT);
		lblCount.setText(TextFactory.getText("ExtractorConfigurationPanel.instance_count"));
		lblCount.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		_instance_counter = new Spinner(this,SWT.BORDER);
		// The minimum of 1 means createActor always builds an occurrence list with at least one
		// entry.
		_instance_counter.setMinimum(1);
		_instance_counter.setMaximum(Integer.MAX_VALUE);
		_instance_counter.setDigits(0);
		_instance_counter.setSelection(1);
		_instance_counter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_instance_counter.addListener(SWT.Modify, _check_state_listener);
		
		_preset_box = new Composite(this,SWT.NONE);
		_preset_box.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		_preset_box.setLayout(new GridLayout(2,false));
		// Stays hidden until suggestVariables receives at least one suggestion.
		_preset_box.setVisible(false);
		Label lblPresets = new Label(_preset_box, SWT.RIGHT);
		lblPresets.setText(TextFactory.getText("ExtractorConfigurationPanel.recommendations"));
		lblPresets.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		_presets = new Combo(_preset_box, SWT.READ_ONLY);
		_presets.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_presets.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Each preset item is a whitespace-separated list of names, one per capture group;
				// for example "user id" becomes ["user", "id"].
				String var_list = _presets.getItem(_presets.getSelectionIndex());
				_capture_groups.setVariableNames(new ArrayList<String>(Arrays.asList(var_list.split("\\s+"))));
				checkConfiguration();
			}});
		_presets.setEnabled(false);
		
		_capture_groups = new CaptureGroupEditor(this, _repo, _testcase);
		_capture_groups.getControl().setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		_capture_groups.setNumberOfVisibleBoxes(1);
		_capture_groups.addListener(_check_state_listener);
		
		final Label lblDecode = new Label(this, SWT.RIGHT);
		lblDecode.setText(TextFactory.getText("ExtractorConfigurationPanel.apply_content_decoding"));
		lblDecode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		_decode_content = new Combo(this, SWT.READ_ONLY|SWT.DROP_DOWN);
		_decode_content.setItems(new String[] {DECODE_OPTION_NONE,DECODE_OPTION_HTML,DECODE_OPTION_JAVASCRIPT});
		
		HeaderValueAttributesMap head = response.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		// The index follows the setItems order: 0 is none, 1 is HTML/XML, 2 is Javascript.
		// "text/html" gives 1, and "application/javascript" contains neither "html" nor "xml" and
		// so gives 2.
		int set = 0;
		if (head != null) {
			String ct_val = head.getBaseValue();
			if (ct_val != null) {
				if (ct_val.indexOf("html") >= 0 || ct_val.indexOf("xml") >= 0)
					set = 1;
				else if (ct_val.indexOf("javascript") >= 0)
					set = 2;
			}
		}
		_decode_content.select(set);
		// Remembered so that setData(null, ...) can restore the mode chosen from the content type.
		_default_decode_mode = _decode_content.getItem(set);
		_decode_content.addListener(SWT.Selection,_check_state_listener);
		_decode_content.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false));
		
		_always_url_encode = new Button(this,SWT.CHECK);
		_always_url_encode.setText(TextFactory.getText("ExtractorConfigurationPanel.always_url_encode"));
		_always_url_encode.setLayoutData(new GridData(SWT.FILL,SWT.END,true,false,2,1));
		_always_url_encode.addListener(SWT.Selection,_check_state_listener);
	}
	
	public void setData(HttpExtractor extractor, IDocument content)
	{
		// The adapter exposes the document as a CharSequence, and it is passed as the text the
		// trial extraction searches.
		_content = new FindReplaceDocumentAdapter(content);
		
		if (extractor instanceof RegExExtractor) {
			RegExExtractor rex = (RegExExtractor)extractor;
			_pattern.setText(rex.getPattern().toString());
			
			// One list entry per occurrence. Only the last one, at index count-1, holds capture
			// parameters; createActor fills the earlier ones with null.
			List params = rex.getParameters();
			int occurence_count = params.size();
			_instance_counter.setSelection(occurence_count);
			
			ArrayList<String> nocom = new ArrayList<String>();
			ArrayList nocom2 = new ArrayList();
			for (RegExExtractor.CaptureParameter cp : (List<RegExExtractor.CaptureParameter>) params.get(occurence_count - 1)) {
				// Skips the null placeholder for group zero, plus any other null slots.
				if (cp == null)
					continue;
				
				nocom.add(cp.getUserVariableName());
				nocom2.add(cp.getDataSourceMatch());
			}
			
			_capture_groups.setVariableNames(nocom);
			_capture_groups.setDataSources(nocom2);
			
			IVariableDecoder decoder = rex.getDecoder();
			if (decoder instanceof EntityDecoder)
				selectDecoderMode(DECODE_OPTION_HTML);
			else if (decoder instanceof JavascriptDecoder)
				selectDecoderMode(DECODE_OPTION_JAVASCRIPT);
			else
				selectDecoderMode(DECODE_OPTION_NONE);
			
			// The checkbox shows whether the stored decoder applies URL encoding.
			_always_url_encode.setSelection(URLEncoder.isUrlEncoding(decoder));
		}
		else if (extractor == null) {
			_pattern.setText("");
			_instance_counter.setSelection(1);

			selectDecoderMode(_default_decode_mode);
			_always_url_encode.setSelection(false);
		}
		
		checkConfiguration();
	}
	
	private void selectDecoderMode(String mode)
	{
		_decode_content.select(_decode_content.indexOf(mode));
	}


	void checkConfiguration()
	{
		locateAnnotationPositions();
		Position [] highlight;
		// It stays null when the trial run did not reach extraction, so nothing is highlighted.
		if (_match_locations == null)
			highlight = new Position[0];
		else {
			highlight = new Position[_match_locations.size()];
			for (int i = 0; i < highlight.length; ++i) {
				RegExExtractorMatch next = _match_locations.get(i);
				highlight[i] = new Position(next._start,next._length);
			}
		}

		_capture_groups.getControl().layout();
		// The panel is reported as valid only when both fields are filled and the last compile
		// succeeded.
		_config_listener.updateState(_message, 
				isConfigOk() && _pattern_valid, 
				_result,
				highlight);
	}

	public String[] getVariableNames()
	{
		return _capture_groups.getVariableNames();
	}

	public DataSource[] getDataSources()
	{
		return _capture_groups.getDatasources();
	}

	public void suggestVariables(String[] variables)
	{
			// The first suggestion is applied right away; the combo then offers all of them.
			if (variables.length > 0) {
				String var_list = variables[0];
				_capture_groups.setVariableNames(new ArrayList<String>(Arrays.asList(var_list.split("\\s+"))));
			}
			
			_presets.setEnabled(variables.length > 0);
			_presets.setItems(variables);
			_preset_box.setVisible(variables.length > 0);
			layout();
	}

	public void setVariablesOk(boolean b)
	{
	}

	private boolean isConfigOk() 
	{
		return StringDelimitedExtractorConfigurationPanel.verifyFieldFilled(_pattern)
				&& _capture_groups.verifyVariableNamesFilled();
	}
	
	private void locateAnnotationPositions()
	{
		// Cleared first so that an early return or exception never leaves results from the
		// previous run.
		_message = null;
		_result = null;
		_match_locations = null;
		try {
			// createActor compiles the pattern, so a PatternSyntaxException from bad input
			// surfaces here.
			RegExExtractor rex = (RegExExtractor) createActor();
			// The fields are not filled. _pattern_valid keeps whatever value the last attempt
			// left.
			if (rex == null)
				return;
			
			_pattern_valid = true;
			UserState us = new UserState();
			// An empty provider means any OutOfDataError raised during extraction is reported as
			// an unmatchable message rather than as a result.
			us.setParameterProvider(ParameterProvider.newEmptyParameterProvider());
			_match_locations = new ArrayList<RegExExtractorMatch>();
			
			HttpTransaction context = new HttpTransaction();
			context.setResponse(_response);
			rex.extractData(_response,us,new DataSourceAssembler(us, context),_match_locations,
					getConfiguredDecoder(),_content);
			
			String [] uvars = getVariableNames();
			int vars_added = 0;
			StringBuilder user_vardump = new StringBuilder();
			// Lists only the variables the run actually set, one "name=value" per line; for
			// example "a=1\nb=2".
			for (String var : uvars) {
				if (var == null || !us.getUserVariableNames().contains(var))
					continue;
				if (vars_added > 0)
					user_vardump.append("\n");
				user_vardump.append(var).append('=').append(convertUserStateValue(us.getVariable(var)));
				vars_added++;
			}
			
			_result = user_vardump;
		}
		catch (ExtractorSourceNotFoundException e) {
			_message = TextFactory.getText("RegExExtractorConfigurationPanel.message_not_found");
			return;
		} catch (OutOfDataError e) {
			_message = TextFactory.getText("RegExExtractorConfigurationPanel.unmatchable");
			return;
		}
		catch (PatternSyntaxException e) {
			_pattern_valid = false;
			_message = TextFactory.getText("RegExExtractorConfigurationPanel.invalid_expression");
			return;
		}
	}

	private CharSequence convertUserStateValue(byte[] bs) {
		// Stored values are raw bytes, so they are decoded with the response's text charset.
		return _charset.decode(ByteBuffer.wrap(bs));
	}
	
	private IVariableDecoder getConfiguredDecoder()
	{
		// The chain is built inside out. The URL encoder, or the null decoder, is the base, and
		// the Javascript or HTML decoder wraps it. The casts require that base to be an
		// IMultiPassVariableDecoder.
		IVariableDecoder decoder = IVariableDecoder.NULL_DECODER;
		if (_always_url_encode.getSelection())
			decoder = URLEncoder.FORM_URL_ENCODER;
		final String DEC_OPT = _decode_content.getText();
		
		if (DEC_OPT.equals(DECODE_OPTION_JAVASCRIPT))
			decoder = new JavascriptDecoder((IMultiPassVariableDecoder) decoder);
		
		if (DEC_OPT.equals(DECODE_OPTION_HTML)) {
			try {
				decoder = EntityDecoder.getHtmlEntityDecoder((IMultiPassVariableDecoder) decoder);
			} catch (IOException e) {
				// HTML decoding is unavailable: drop the option and fall back to no content decoding
				_decode_content.remove(DECODE_OPTION_HTML);
				selectDecoderMode(DECODE_OPTION_NONE);
				
				// The dialog reports the failure to the user, and the now-reduced option list
				// stays in effect for later calls.
				ErrorDialog.openError(getShell(),null,null,
						new Status(IStatus.ERROR, "com.dalvinia.wpicore", "ExtractorConfigurationPanel.html_decoder_unavailable", e));
			}
		}
		
		return decoder;
	}

	protected HttpExtractor createActor()
	{
		if (!isConfigOk())
			return null;
		
		ArrayList<RegExExtractor.CaptureParameter> cps = new ArrayList<RegExExtractor.CaptureParameter>();
		// A null occupies index 0, the whole-match group, so the first variable box maps to
		// capture group 1.
		RegExExtractor.CaptureParameter zero_cap = null;
		cps.add(zero_cap);
		String [] usr_vars = getVariableNames();
		DataSource [] dsrc = getDataSources();
		for (int i = 0; i < usr_vars.length; ++i) {
			if (usr_vars[i] != null)
				cps.add(new RegExExtractor.CaptureParameter(usr_vars[i]));
			else if (dsrc[i] != null)
				cps.add(new RegExExtractor.CaptureParameter("*ignored",dsrc[i]));
		}
		// Example: a count of 3 adds two nulls and then cps, giving [null, null, cps], so only the
		// third match is captured.
		int inst_cnt = _instance_counter.getSelection();
		ArrayList<List<RegExExtractor.CaptureParameter>> al = new ArrayList<List<RegExExtractor.CaptureParameter>>(inst_cnt);
		while (--inst_cnt > 0)
			al.add(null);
		al.add(cps);
		
		// MULTILINE lets ^ and $ match at line boundaries in the response text.
		return new RegExExtractor(
				Pattern.compile(_pattern.getText(),Pattern.MULTILINE),
				al,
				getConfiguredDecoder());
	}
	
	/**
	 * One shared instance is registered on every input widget and on the capture-group editor.
	 */
	private final Listener _check_state_listener = new Listener()
	{
		@Override
		public void handleEvent(Event event) {
			checkConfiguration();
		}
	};
	
	private ExtractonConfigurationListener _config_listener;
	
	private final Charset _charset;
	private CharSequence _content;
	private final HttpResponse _response;
	private final Repository _repo;
	private final HTTPTestCase _testcase;

	/**
	 * Re-runs the trial extraction so the listener gets fresh state when the panel is shown again.
	 */
	public void activate() {
		checkConfiguration();
	}

	/**
	 * These four fields are written by locateAnnotationPositions and read by checkConfiguration
	 * straight after.
	 */
	private String _message = null;
	private CharSequence _result = null;
	private ArrayList<RegExExtractorMatch> _match_locations = null;
	private boolean _pattern_valid = false;
	
	private Text _pattern;
	
	private Combo _presets;
	private Composite _preset_box;
	
	private CaptureGroupEditor _capture_groups;
	private Spinner _instance_counter;
	private Button _always_url_encode;
	private Combo _decode_content;
	private final String _default_decode_mode;
	
	/**
	 * The localized labels serve both as combo items and as the keys compared in
	 * getConfiguredDecoder and selectDecoderMode.
	 */
	private static final String DECODE_OPTION_NONE = TextFactory.getText("None");
	private static final String DECODE_OPTION_HTML = TextFactory.getText("HTMLXML");
	private static final String DECODE_OPTION_JAVASCRIPT = TextFactory.getText("Javascript");
}

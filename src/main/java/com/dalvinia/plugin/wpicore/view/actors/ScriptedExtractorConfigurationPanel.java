/*
 * Builds an SWT panel where the user writes an extractor script, names its target variable and
 * picks a content-decoding mode, then tests the script live against one recorded HTTP transaction.
 * An edit to the script text, the variable name or the decoding choice, or a click on the check
 * box, calls checkConfiguration. That method recompiles and runs the script through a
 * ScriptedExtractor and passes the message, validity flag, result text and match positions to the
 * configuration listener. The request, response and parameter provider are fixed at construction
 * and reused on every test run, while checkScript rewrites the outcome fields each time.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.io.FileUtilities;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.repository.Repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScriptedExtractorConfigurationPanel extends Composite
	{
	/**
	 * Re-runs the script test and reports its outcome to the listener without waiting for an edit.
	 */
	public void activate()
		{
		checkConfiguration();
		}

	public ScriptedExtractorConfigurationPanel(Composite parent, ExtractonConfigurationListener config_listener, HttpTransaction tx, Repository repository)
		{
		super(parent, SWT.NONE);
		_config_listener = config_listener;
		_request = tx.getRequest();
		_response = tx.getResponse();
		// Built from the repository's datasets and handed to each test run's UserState, so the
		// script can draw parameter values during a test.
		_param_provider = new ParameterProvider(new ParameterSetProvider(repository.getDatasetList(), false));

		// Two-column grid: the description, the script caption and the script box span both
		// columns, while the variable and decoding rows put a label in the first column.
		setLayout(new GridLayout(2, false));
		Label label = new Label(this, SWT.WRAP | SWT.LEFT);
		label.setText(TextFactory.getText("ScriptedExtractorConfigurationPanel.description"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		label = new Label(this, SWT.LEFT);
		label.setText(TextFactory.getText("Script"));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1));
		_script_text = new Text(this, SWT.MULTI | SWT.BORDER);
		_script_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		_script_text.addModifyListener(_check_state_listener);

		label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("ExtractorConfigurationPanel.variable_name"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_variable_name = new Combo(this, SWT.BORDER);
		_variable_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_variable_name.addModifyListener(_check_state_listener);

		label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("ExtractorConfigurationPanel.apply_content_decoding"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		// The default decoding comes from the response Content-Type: "html" or "xml" gives 1
		// (HTML/XML), "javascript" gives 2, and anything else or a missing header gives 0. For
		// example "application/xhtml+xml" is checked for html first and gives 1, and
		// "text/javascript" gives 2.
		int decode_option = 0;
		_decode_content = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		_decode_content.setItems(new String[] { DECODE_OPTION_NONE, DECODE_OPTION_HTML, DECODE_OPTION_JAVASCRIPT });
		HeaderValueAttributesMap ct_map = tx.getResponse().getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if(ct_map != null)
			{
			String content_type = ct_map.getBaseValue();
			if(content_type != null)
				if(content_type.indexOf("html") >= 0 || content_type.indexOf("xml") >= 0)
					decode_option = 1;
				else if(content_type.indexOf("javascript") >= 0)
					decode_option = 2;
			}
		_decode_content.select(decode_option);
		_decode_content.addModifyListener(_check_state_listener);
		_decode_content.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		_always_url_encode = new Button(this, SWT.CHECK);
		_always_url_encode.setText(TextFactory.getText("ExtractorConfigurationPanel.always_url_encode"));
		_always_url_encode.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		_always_url_encode.addSelectionListener(new SelectionListener()
			{
			@Override
			public void widgetSelected(SelectionEvent ev)
				{
				checkConfiguration();
				}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
		}

	public String[] getVariableNames()
		{
		// Always one element holding the combo's current text, which may be empty.
		return new String[] { _variable_name.getText() };
		}

	void checkConfiguration()
		{
		checkScript();
		// The listener gets the outcome fields that checkScript has just rewritten, so the test
		// must run first. Validity needs both a non-empty script and a run that finished without
		// throwing.
		_config_listener.updateState(_message, isConfigOk() && _script_valid, _result, _match_locations);
		}

	/**
	 * A ScriptedExtractor loads its script and variable name. Null loads the template from the
	 * configuration directory, or a built-in extract(response) function if reading fails. Any
	 * other extractor type leaves the fields as they are.
	 */
	public void setData(HttpExtractor ext, IDocument doc)
		{
		if(ext instanceof ScriptedExtractor)
			{
			ScriptedExtractor sext = (ScriptedExtractor)ext;
			_script_text.setText(sext.getScript().getScriptText());
			_variable_name.setText(sext.getVariableName());
			}
		else if(ext == null)
			{
			try
				{
				File script_file = new File(SystemProperties.getConfigFileLocation(), "scripts/extractor_template.js");
				_script_text.setText(FileUtilities.loadTextFile(script_file));
				}
			catch (IOException e)
				{
				_script_text.setText("function extract(response)\n\t" + "{\n\t" + "return 'result';\n\t" + "}");
				}
			_always_url_encode.setSelection(false);
			}
		checkConfiguration();
		}

	private void selectDecoderMode(String mode)
		{
		_decode_content.select(_decode_content.indexOf(mode));
		}

	private boolean isConfigOk()
		{
		return verifyFieldFilled(_script_text) && _script_valid;
		}

	private static boolean verifyFieldFilled(Text field)
		{
		return field.getText().length() > 0;
		}

	/**
	 * Each of the four outcome fields is reset first, so an early return or an exception leaves
	 * nothing from the previous run: a compile error, for example, reports only its message, with
	 * a null result, no matches and the script marked invalid.
	 */
	private void checkScript()
		{
		_message = null;
		_result = null;
		_match_locations = new Position[0];
		_script_valid = false;
		try
			{
			// Compiling first shows the compiler's own error text instead of whatever the run
			// would throw.
			String error = Script.getCompileError(_script_text.getText());
			if(error != null)
				{
				_message = error;
				return;
				}

			ExtractorScript script = new ExtractorScript("extractor", _script_text.getText());
			HttpExtractor ext = new ScriptedExtractor(script, _variable_name.getText(), true);

			if(ext == null)
				return;

			// A fresh UserState on each run keeps variables set by earlier tests from being
			// counted.
			UserState user_state = new UserState();
			user_state.setParameterProvider(_param_provider);
			script.initUserState(user_state);
			// Names that exist right after initUserState are copied as a baseline, so only
			// variables added by the script's run are reported.
			Collection<String> initial_variables = new ArrayList<String>();
			initial_variables.addAll(user_state.getUserVariableNames());
			ext.extractData(_request, _response, user_state, null);
			// Set once extractData returns without throwing, even if the script extracted nothing.
			_script_valid = true;

			Collection<String> variables = user_state.getUserVariableNames();
			for(String var : initial_variables)
				variables.remove(var);

			List<Position> match_locations = new ArrayList<Position>();
			byte[] content = _response.getContent().peekByteArray();
			// No new variables gives a message and no result, but the script still counts as
			// valid.
			if(variables.size() == 0)
				{
				_message = TextFactory.getText("ScriptedExtractorConfigurationPanel.nothing_extracted");
				return;
				}
			else if(variables.size() == 1)
				{
				// With one variable its raw value is the result, and null shows as empty. new
				// String uses the platform default charset.
				byte[] value = user_state.getVariable(variables.iterator().next());
				if(value != null && value.length > 0)
					findResultInContent(content, value, match_locations);
				_result = value == null ? "" : new String(value);
				}
			else
				{
				// With several variables the result has one "name=value" line each; null or empty
				// values add nothing after "=" and are not searched. For example a="x" and an
				// empty b give "a=x\nb=".
				StringBuffer result = new StringBuffer();
				for(String var : variables)
					{
					if(result.length() > 0)
						result.append("\n");
					result.append(var).append("=");
					byte[] value = user_state.getVariable(var);
					if(value != null && value.length > 0)
						{
						findResultInContent(content, value, match_locations);
						result.append(new String(value));
						}
					}
				_result = result.toString();
				}
			// Matches from all variables are gathered into one array for the listener.
			_match_locations = match_locations.toArray(new Position[match_locations.size()]);
			}
		catch (ExtractorSourceNotFoundException e)
			{
			// Reported when the extractor cannot find its source in the transaction.
			_message = TextFactory.getText("ScriptedExtractorConfigurationPanel.message_not_found");
			}
		catch (OutOfDataError e)
			{
			_message = TextFactory.getText("ScriptedExtractorConfigurationPanel.out_of_data");
			}
		catch (Exception e)
			{
			// Any other failure shows the exception text, which may be null.
			_message = e.getMessage();
			}
		}

	/**
	 * Records every occurrence of the value's bytes in the response content, stepping one byte
	 * past each hit so overlapping matches count: content "aaaa" with value "aa" gives positions
	 * 0, 1 and 2, each of length 2. Each search resumes at offset with the remaining length
	 * content.length - offset, and the returned offset is used as an absolute index.
	 */
	private void findResultInContent(byte[] content, byte[] value, List<Position> match_locations)
		{
		int offset = ByteArrayUtils.findSubarray(content, 0, content.length, value);
		while(offset >= 0)
			{
			match_locations.add(new Position(offset, value.length));
			offset++;
			offset = ByteArrayUtils.findSubarray(content, offset, content.length - offset, value);
			}
		}

	public void suggestVariables(String[] variables)
		{
		// Replaces the combo's items and selects the first when any are given.
		_variable_name.setItems(variables);
		if(variables.length > 0)
			_variable_name.select(0);
		}

	public void setVariablesOk(boolean ok)
		{
		// Null restores the default background; red marks a name that was not accepted.
		_variable_name.setBackground(ok ? null : ColorCache.RED_BG);
		}

	// -- --------------------------------------------------------------------
	// --
	// -- Member variables
	// --
	// -- --------------------------------------------------------------------

	private final ModifyListener _check_state_listener = new ModifyListener()
		{
		// One listener is shared by the script text, the variable combo and the decoding combo, so
		// any edit re-runs the test.
		@Override
		public void modifyText(ModifyEvent ev)
			{
			checkConfiguration();
			}
		};

	private ExtractonConfigurationListener _config_listener;

	private final HttpRequest _request;
	private final HttpResponse _response;


	/**
	 * Outcome fields: checkScript writes them and checkConfiguration reads them.
	 */
	private String _message = null;
	private CharSequence _result = null;
	private Position[] _match_locations = null;
	private boolean _script_valid = false;
	private Text _script_text;
	private Combo _variable_name;
	private Button _always_url_encode;
	private Combo _decode_content;
	/**
	 * Looked up once when the class loads. They are also the combo item texts, so
	 * selectDecoderMode's indexOf lookup must use the same strings.
	 */
	private final static String DECODE_OPTION_NONE = TextFactory.getText("None");
	private final static String DECODE_OPTION_HTML = TextFactory.getText("HTMLXML");
	private final static String DECODE_OPTION_JAVASCRIPT = TextFactory.getText("Javascript");
	private ParameterProvider _param_provider;

	/**
	 * Returns null for an empty script; otherwise builds a new extractor from the current text and
	 * variable name, with the same constructor arguments as the test run.
	 */
	protected HttpExtractor createActor()
		{
		if(_script_text.getText().length() <= 0)
			return null;

		ExtractorScript script = new ExtractorScript("extractor", _script_text.getText());
		HttpExtractor extractor = new ScriptedExtractor(script, _variable_name.getText(), true);
		return extractor;
		}

	}

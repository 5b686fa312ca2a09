package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.content.ContentViewerFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.events.SectionLayoutCollapser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A composite that lets you configure {@link EditableHttpExtractor}s inside
 * any parent control: it shows the extractor type choice, the type-specific
 * configuration, the recorded response and the currently extracted value.
 */
public class ExtractorEditPane extends Composite implements ExtractonConfigurationListener {

	/**
	 * Opens the pane on an existing extractor; the radio button matching its type starts out
	 * selected.
	 */
	public ExtractorEditPane(Composite parent, Repository repo, HTTPTestCase tc, HttpTransaction txn,
			EditableHttpExtractor ehe) {
		super(parent, SWT.NONE);
		_repo = repo;
		_txn = txn;
		_existing_extractor = ehe;
		_testcase = tc;
		init();
	}

	/**
	 * Opens the pane with no existing extractor, so the String Delimited type starts out selected.
	 */
	public ExtractorEditPane(final Composite parent, HttpTransaction txn, HTTPTestCase tc, Repository repository) {
		super(parent, SWT.NONE);
		_txn = txn;
		_repo = repository;
		_existing_extractor = null;
		_testcase = tc;
		init();
	}

	/**
	 * Called by the constructors to do things that are common no matter how we
	 * want to display the pane.
	 */
	protected void init() {
		// The type and configuration sections scroll on the left of the sash, the recorded
		// response sits on the right, and the extracted value goes below both.
		setLayout(new GridLayout(1, true));
		SashForm sf = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		sf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_scrollable_region = new ScrolledComposite(sf, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		_scrolled_content = new Composite(_scrollable_region, SWT.NONE);
		_scrolled_content.setLayout(new GridLayout(1, true));

		// Must run before createConfigurationSection, which sets the selection on the radio
		// buttons created here.
		createExtractorTypeSection(_scrolled_content);
		createConfigurationSection(_scrolled_content);

		_scrollable_region.setContent(_scrolled_content);
		configureScrollableRegion();
		// The regex panel can grow after it is built, so the scroll minimum is recomputed whenever
		// it resizes.
		_regex_extractor_panel.addControlListener(new ControlListener() {

			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				configureScrollableRegion();
			}
		});
		_scrollable_region.setExpandHorizontal(true);
		_scrollable_region.setExpandVertical(true);

		// The response viewer must exist before setExtractor, which passes its document to every
		// panel.
		createResponseSection(sf);
		// The two sides of the sash start out with equal widths.
		sf.setWeights(new int[] { 1, 1 });

		createExtractedSamplesSection(this);
		setExtractor(_existing_extractor);
	}

	/**
	 * Without this the scrolled content is not given enough room and gets clipped instead of
	 * showing scroll bars.
	 */
	private void configureScrollableRegion() {
		_scrollable_region.setMinSize(_scrolled_content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Sets the extractor this control is meant to edit.
	 */
	public void setExtractor(EditableHttpExtractor ehe) {
		// The panel shown still follows the radio buttons, not the type of ehe, and the scripted
		// panel is skipped when it was never created.
		_existing_extractor = ehe;
		IDocument doc = _response_display.getDocument();
		_sd_extractor_panel.setData(_existing_extractor, doc);
		_regex_extractor_panel.setData(_existing_extractor, doc);
		if (_scripted_extractor_panel != null) {
			_scripted_extractor_panel.setData(_existing_extractor, doc);
		}
		activateTypePanel();
	}

	private void createConfigurationSection(Composite base) {
		Section config_sec = new Section(base, Section.TWISTIE | Section.EXPANDED);
		config_sec.setText(TextFactory.getText("Extractor_Parameters"));
		Composite config_holder = new Composite(config_sec, SWT.NONE);
		BorderLayout config_holder_layout = new BorderLayout();
		config_holder_layout.setInsets(0, 0, 0, 5);
		config_holder.setLayout(config_holder_layout);
		_config_area = new Composite(config_holder, SWT.NONE);
		_config_area.setLayoutData(BorderLayout.CENTER);
		_config_area_layout = new StackLayout();
		_config_area.setLayout(_config_area_layout);
		_sd_extractor_panel = new StringDelimitedExtractorConfigurationPanel(_config_area, this, _txn.getResponse());
		_regex_extractor_panel = new RegExExtractorConfigurationPanel(_config_area, this, _txn.getResponse(), _repo,
				_testcase);
		// The scripted panel and the Script button depend on this same condition, so an existing
		// scripted extractor stays editable even with scripting disabled.
		if (SystemProperties.getInstance().isScriptingEnabled() || _existing_extractor instanceof ScriptedExtractor) {
			_scripted_extractor_panel = new ScriptedExtractorConfigurationPanel(_config_area, this, _txn, _repo);
		}

		// Selects the panel for the existing extractor's type and falls back to String Delimited
		// when there is none.
		if (_existing_extractor instanceof RegExExtractor) {
			_config_area_layout.topControl = _regex_extractor_panel;
			_type_regex.setSelection(true);
		} else if (_existing_extractor instanceof ScriptedExtractor) {
			_config_area_layout.topControl = _scripted_extractor_panel;
			_type_scripted.setSelection(true);
		} else {
			_config_area_layout.topControl = _sd_extractor_panel;
			_type_string_delimited.setSelection(true);
		}
		config_sec.setClient(config_holder);
		config_sec.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	private void createExtractorTypeSection(Composite base) {
		Section config_type = new Section(base, Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION);
		config_type.setText(TextFactory.getText("Extractor_Type"));
		config_type.setDescription(TextFactory.getText("ExtractorCreationDialog.type"));
		Composite type_controls = new Composite(config_type, SWT.NONE);
		type_controls.setLayout(new GridLayout(1, false));

		_type_string_delimited = new Button(type_controls, SWT.RADIO);
		_type_string_delimited.setText(TextFactory.getText("String_Delimited"));
		_type_string_delimited.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_type_string_delimited.setSelection(_existing_extractor instanceof StringDelimitedExtractor);
		_type_regex = new Button(type_controls, SWT.RADIO);
		_type_regex.setText(TextFactory.getText("Regular_Expression"));
		_type_regex.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_type_regex.setSelection(_existing_extractor instanceof RegExExtractor);

		if (SystemProperties.getInstance().isScriptingEnabled() || _existing_extractor instanceof ScriptedExtractor) {
			_type_scripted = new Button(type_controls, SWT.RADIO);
			_type_scripted.setText(TextFactory.getText("Script"));
			_type_scripted.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			_type_scripted.setSelection(_existing_extractor instanceof ScriptedExtractor);
		}

		SelectionAdapter select_type = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				activateTypePanel();
			}
		};
		_type_string_delimited.addSelectionListener(select_type);
		_type_regex.addSelectionListener(select_type);
		if (_type_scripted != null) {
			_type_scripted.addSelectionListener(select_type);
		}
		config_type.setClient(type_controls);
		config_type.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	private void createResponseSection(Composite base) {
		Composite resp_holder = new Composite(base, SWT.BORDER);
		resp_holder.setLayout(new FillLayout());
		Section resp_sec = new Section(resp_holder, Section.EXPANDED);
		resp_sec.setText(TextFactory.getText("Recorded_Response"));
		Composite resp_client = new Composite(resp_sec, SWT.NONE);
		resp_client.setLayout(new BorderLayout(5, 5));
		resp_sec.setClient(resp_client);
		// This annotation type string must match the one used in updateState, or extracted
		// positions will not be marked in the viewer.
		_response_display = ContentViewerFactory.createResponseViewer(_txn, resp_client, SWT.READ_ONLY | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL,
				"com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation");
		_response_display.getControl().setLayoutData(BorderLayout.CENTER);
		resp_sec.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}

	private void createExtractedSamplesSection(Composite base) {
		Section extractions_sec = new Section(base, Section.TWISTIE | Section.EXPANDED);
		extractions_sec.setText(TextFactory.getText("ExtractorConfigurationPanel.response_sec.selected"));
		Composite located_client = new Composite(extractions_sec, SWT.NONE);
		extractions_sec.setClient(located_client);
		located_client.setLayout(new GridLayout(1, true));
		_located_value = new StyledText(located_client, SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		_located_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_located_value.setToolTipText(TextFactory.getText("ExtractorConfigurationPanel.response_sec.value_tip"));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Limits the preferred width so a long extracted value does not make the whole pane wider.
		gd.widthHint = 300;
		extractions_sec.setLayoutData(gd);
		extractions_sec.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}

	/**
	 * String Delimited wins first, then Script. Regular Expression is the fallback whenever
	 * neither of those is selected.
	 */
	public HttpExtractor createActor() {
		if (_type_string_delimited.getSelection()) {
			return _sd_extractor_panel.createActor();
		}
		if (_type_scripted != null && _type_scripted.getSelection()) {
			return _scripted_extractor_panel.createActor();
		}
		return _regex_extractor_panel.createActor();
	}

	private final HttpTransaction _txn;
	private EditableHttpExtractor _existing_extractor;
	private final Repository _repo;
	private final HTTPTestCase _testcase;
	private StringDelimitedExtractorConfigurationPanel _sd_extractor_panel;
	private RegExExtractorConfigurationPanel _regex_extractor_panel;
	private ScriptedExtractorConfigurationPanel _scripted_extractor_panel;
	private Button _type_string_delimited;
	private Button _type_regex;
	private Button _type_scripted;
	private StackLayout _config_area_layout;
	private SourceViewer _response_display;
	private StyledText _located_value;
	private Composite _config_area;
	private ScrolledComposite _scrollable_region;
	private Composite _scrolled_content;

	public interface ProblemListener {

		public void setProblem(String error_message, boolean object_config_ok);

		public void clearProblem();
	}

	private ProblemListener _problem_listener = null;

	/**
	 * If this is non-null, it will be notified when the configuration state of
	 * the {@link EditableHttpExtractor} being edited changes so it can report
	 * errors elsewhere in the application.
	 */
	public void setProblemListener(ProblemListener pl) {
		_problem_listener = pl;
		activateTypePanel();
	}

	/**
	 * A rejected result is an error. A discouraged result is a warning but still lets the user
	 * continue. Only an accepted result has no message and counts as OK.
	 */
	public static class UserStateVariableValidationResult {
		private UserStateVariableValidationResult(String warn, boolean allow_continue) {
			_message = warn;
			_config_ok = allow_continue;
		}

		private boolean _config_ok;
		private String _message;

		public boolean isError() {
			return !_config_ok;
		}

		public boolean isWarning() {
			return _message != null;
		}

		public boolean isOk() {
			return !isWarning();
		}
	}

	/**
	 * Defines:
	 * <UL>
	 * <LI>What kind of Variables are allowable</LI>
	 * <LI>Variables to suggest that might fulfill requirements for the
	 * Variables an Extractor needs to produce.</LI>
	 * <LI>Whether RegEx-based Extractors are preferred.</LI>
	 * </UL>
	 * 
	 */
	public interface ExtractorSpecialization {

		/**
		 * Checks the USER STATE Variable names <i>output</i> by the Extractor
		 * for validity: Are they <i>usable</i> within this context?
		 * 
		 * The list of names will wrap over many lines, so it may make sense to
		 * be as succinct as you can. For example, if only a single value is
		 * allowed instead of a list, you could just indicate "A" user state
		 * value. You might want to include the maximum number of values
		 * allowed, if there is one, or anything else that will help explain
		 * what's wrong you notice a name is wrong.
		 * 
		 * @param varname
		 *            A list of variable names one or more of which is usable
		 * @return The result of the check, optionally carrying a warning or
		 *         error message to display.
		 */
		public UserStateVariableValidationResult validate(String varname[]);

		/**
		 * @return A list of variables this Extractor should attempt to output
		 */
		public String[] suggestVariables();

		/**
		 * If it is normally possible to create either a
		 * {@link RegExExtractorConfigurationPanel RegEx Extractor} or
		 * {@link StringDelimitedExtractorConfigurationPanel String Delimited
		 * Extractor}, then this method returns true if a RegEx Extractor should
		 * be preferred.
		 */
		public boolean preferRegex();
	}

	public static UserStateVariableValidationResult reject(String warn) {
		return new UserStateVariableValidationResult(warn, false);
	}

	public static UserStateVariableValidationResult discourage(String warn) {
		return new UserStateVariableValidationResult(warn, true);
	}

	public static UserStateVariableValidationResult accept() {
		return new UserStateVariableValidationResult(null, true);
	}

	/**
	 * Only Alphanumeric variables are accepted without a warning.
	 */
	public static final ExtractorSpecialization ALPHANUMERIC = new ExtractorSpecialization() {

		// Null names are skipped. An empty name ends the check at once with acceptance. Any other
		// name must be word characters only (letters, digits, underscore), and the first that is
		// not gives a warning rather than an error.
		public UserStateVariableValidationResult validate(String[] varnames) {
			for (String s : varnames) {
				if (s != null) {
					if (s.length() == 0) {
						return accept();
					} else if (!s.matches("\\w+")) {
						return discourage(TextFactory.getText("ExtractorEditPane.bad_variable"));
					}
				}
			}
			return accept();
		}

		public String[] suggestVariables() {
			return new String[0];
		}

		public boolean preferRegex() {
			return false;
		}
	};

	/**
	 * Meant to indicate that a naive User cannot use choose a name they like:
	 * it should match the value of an existing Variable to which it is wired.
	 * 
	 */
	public static final ExtractorSpecialization singleValueSpecialization(final String var_to_wire) {
		return new ExtractorSpecialization() {

			// Exactly zero or one non-null name is accepted, and a non-null name must equal
			// var_to_wire. For example, {"a", null} passes when var_to_wire is "a", but {"a", "a"}
			// is rejected because of the count. var_to_wire must not be null once any name is
			// non-null.
			public UserStateVariableValidationResult validate(String[] varnames) {
				int nvar = 0;
				for (String s : varnames) {
					if (s != null) {
						nvar++;
						if (!var_to_wire.equals(s) || nvar > 1) {
							return reject(TextFactory.getText("ExtractorEditPane.must_be_value",
									new Object[] { var_to_wire }));
						}
					}
				}
				return accept();
			}

			public String[] suggestVariables() {
				return new String[] { var_to_wire };
			}

			public boolean preferRegex() {
				return false;
			}
		};
	}

	private ExtractorSpecialization _specialization = ALPHANUMERIC;

	/**
	 * Specifies what Variables this pane will allow to be configured. The
	 * specialization you choose might impose constraints that make one type of
	 * Extractor preferable to another. If so, {@link #activateTypePanel()} will
	 * be invoked automatically as well. The suggested Variables will be turned
	 * over to a number of sub-views so that it will be immediately apparent if
	 * a Variable is not going to work for this Extractor.
	 */
	public void setExtractorSpecialization(ExtractorSpecialization es) {
		_specialization = es;
		// Only the regex panel receives every suggestion. The String Delimited and scripted panels
		// receive the filtered list.
		_sd_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		_regex_extractor_panel.suggestVariables(_specialization.suggestVariables());
		if (_scripted_extractor_panel != null) {
			_scripted_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		}
		// The regex preference is applied only to new extractors, so editing an existing one never
		// switches its type.
		if (es.preferRegex() && _existing_extractor == null) {
			_type_string_delimited.setSelection(false);
			_type_regex.setSelection(true);
			if (_type_scripted != null) {
				_type_scripted.setSelection(false);
			}
			activateTypePanel();
		}
	}

	/** Removes any suggestion that cannot be achieved with a String Delimted Extractor. */
	private static String[] filterMultiVariableSuggestions(String[] suggestVariables) {
		// The list is copied into an ArrayList because the list from Arrays.asList rejects removal
		// through its iterator.
		List<String> sv = new ArrayList<String>(Arrays.asList(suggestVariables));
		for (Iterator<String> i = sv.iterator(); i.hasNext();) {
			String v = i.next();
			if (v.split("\\s+").length != 1) {
				i.remove();
			}
		}
		return sv.toArray(new String[0]);
	}

	/**
	 * The check order here is Script, then Regular Expression, then String Delimited as the
	 * fallback.
	 */
	public String[] getVariableNames() {
		if (_type_scripted != null && _type_scripted.getSelection()) {
			return _scripted_extractor_panel.getVariableNames();
		} else if (_type_regex.getSelection()) {
			return _regex_extractor_panel.getVariableNames();
		} else {
			return _sd_extractor_panel.getVariableNames();
		}
	}

	/**
	 * Called by the configuration panels with their own state. The variable check below can
	 * override that state before it reaches the problem listener.
	 */
	public void updateState(String errorMessage, boolean configOk, CharSequence result, Position positions[]) {
		if (_specialization != null) {
			UserStateVariableValidationResult vvr = _specialization.validate(getVariableNames());
			// The variable check result replaces the panel's state when the panel reported no
			// problem, or when the panel is OK but the variable check rejects. Otherwise the
			// panel's own error is kept.
			if (errorMessage == null && configOk || (configOk && !vvr._config_ok)) {
				errorMessage = vvr._message;
				configOk = vvr._config_ok;
			}
			// Variables are shown as OK only when the check produced no message at all, so
			// warnings count as not OK too.
			_sd_extractor_panel.setVariablesOk(vvr._message == null);
			_regex_extractor_panel.setVariablesOk(vvr._message == null);
			if (_scripted_extractor_panel != null) {
				_scripted_extractor_panel.setVariablesOk(vvr._message == null);
			}
		}
		if (_problem_listener != null) {
			if (errorMessage == null && configOk) {
				_problem_listener.clearProblem();
			} else {
				_problem_listener.setProblem(errorMessage, configOk);
			}
		}
		// Annotations are reused between calls and the list only grows. It is extended until there
		// is one per position.
		while (positions.length > _annotations.size()) {
			_annotations.add(new Annotation("com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation",
					true, "annotation"));
		}
		for (int i = 0; i < _annotations.size(); ++i) {
			try {
				Position pos = positions[i];
				ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), pos == null ? null
						: new Position(pos.offset, pos.length));
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), null);
			}
		}
		// The grey background signals that nothing was extracted.
		_located_value.setBackground(result == null ? ColorCache.GREY_BG : null);
		if (result != null) {
			_located_value.setText(result.toString());
		} else {
			_located_value.setText("");
		}
		layout(true);
	}

	private final ArrayList<Annotation> _annotations = new ArrayList<Annotation>();

	/**
	 * The config area must be laid out again after topControl changes, or the StackLayout keeps
	 * showing the previous panel.
	 */
	void activateTypePanel() {
		if (_type_scripted != null && _type_scripted.getSelection()) {
			_config_area_layout.topControl = _scripted_extractor_panel;
			_config_area.layout(true);
			_scripted_extractor_panel.activate();
		} else if (_type_regex.getSelection()) {
			_config_area_layout.topControl = _regex_extractor_panel;
			_config_area.layout(true);
			_regex_extractor_panel.activate();
		} else {
			_config_area_layout.topControl = _sd_extractor_panel;
			_config_area.layout(true);
			_sd_extractor_panel.activate();
		}
		layout();
	}
}

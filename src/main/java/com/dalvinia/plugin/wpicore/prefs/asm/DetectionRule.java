/*
 * Represents one custom field-assignment detection rule as a Properties set. The rule belongs to a
 * DetectionRulesModel and is backed by a PreferenceFile once loaded or saved. The three
 * constructors create a blank rule, load a rule from a file, or copy a rule, and each one joins
 * the model's active set. Edits set _changed; performSave writes only changed rules and creates
 * the file on the first save. requestDelete takes a rule out of the active set and queues its file
 * on the model, and performDelete removes that file when the model saves.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.NameManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class DetectionRule {
	
	// Special properties names:
	
	/**
	 * The print-friendly display name of this detector.
	 */
	private static final String PROPERTY_DETECTOR_NAME = "detector.name";


	/**
	 * Creates a blank rule. The name is chosen before the rule joins the active set, so the rule's
	 * own name is not counted as taken; setName also marks the new rule changed, so it is saved
	 * even if never edited.
	 */
	DetectionRule(DetectionRulesModel model)
	{
		_detection_rules = model;
		createName(null);
		model._active_rules.add(this);
	}
	
	/**
	 * Loads the rule's properties from the file's source. _changed stays false, so an untouched
	 * rule is never rewritten. The rule joins the active set under the set's own lock, which
	 * savePersistant also holds while iterating.
	 */
	DetectionRule(PreferenceFile file, DetectionRulesModel model)
		throws IOException
	{
		_preference_file = file;
		_detection_rules = model;
		InputStream in = file.getSource().openStream();
		try {
			_props.load(in);
		} finally {
			in.close();
		}
		synchronized (model._active_rules) {
			model._active_rules.add(this);
		}
	}

	/**
	 * Copies every property of the source rule, then replaces the name with one derived from the
	 * source's name. The copy has no preference file, so its first save creates a new one.
	 */
	DetectionRule(DetectionRule source)
	{
		_detection_rules = source._detection_rules;
		_props.putAll(source._props);
		createName(source.getName());
		_detection_rules._active_rules.add(this);
	}

	/**
	 * Gathers the names of all active rules, skipping rules with no name, and passes them with the
	 * base name to NameManager. The result is stored through setName, which marks the rule changed
	 * and notifies the model.
	 */
	private String createName(String base_name)
	{
		ArrayList names = new ArrayList(_detection_rules._active_rules.size());
		for (DetectionRule rule : _detection_rules._active_rules) {
			String name = rule.peekName();
			if (name != null) names.add(name);
		}
		if (base_name == null)
			base_name = TextFactory.getText("DetectionRule.new_rule_name");
		String name = NameManager.getInstance().getItemName(base_name, names);
		setName(name);
		return name;
	}
	
	/**
	 * Resolves the name from the detector.name property, or else from the default name for the
	 * file's source. It returns null for a rule with neither and, unlike getName, never creates a
	 * name.
	 */
	String peekName()
	{
		String name = _props.getProperty(PROPERTY_DETECTOR_NAME);
		if (name == null && _preference_file != null) {
			name = CustomConfigurationRules.getDefaultDetectorName(_preference_file.getSource());
		}
		return name;
	}
	
	/**
	 * When no name can be resolved, a new one is created and stored, so this getter may mark the
	 * rule changed.
	 */
	public String getName()
	{
		String name = peekName();
		if (name == null)
			name = createName(name);
		return name;
	}
	
	/**
	 * The name must not be null, because equals is called on it. Setting the current name again
	 * changes nothing and sends no notification.
	 */
	public void setName(String name)
	{
		if (! name.equals(peekName())) {
			_props.setProperty(PROPERTY_DETECTOR_NAME, name);
			_changed = true;
			_detection_rules.nameChanged(this);
		}
	}

	/**
	 * A rule that was never saved is always removable.
	 */
	public boolean isRemovable()
	{
		return (_preference_file == null || _preference_file.isRemovable());
	}
	
	/**
	 * Cannot delete a read-only rule.  This will return
	 * true if the delete will eventually succeed and false
	 * if it won't.
	 */
	boolean requestDelete()
	{
		// A file-backed rule whose destination is not its current source is refused and stays
		// active. Otherwise its file is queued for performDelete on the next save, and a rule with
		// no file simply leaves the set.
		if (_preference_file != null) {
			if (! _preference_file.isDestinationCurrentSource()) return false;
			_detection_rules._deleted_rules.add(this);
		} // if there's a preference file
		_detection_rules._active_rules.remove(this);
		// Cancel out pending edits in case this object is held.
		_props.clear();
		_changed = true;
		return true;
	}

	/**
	 * The file is created lazily, named after the rule, the first time a new or copied rule is
	 * saved.
	 */
	private PreferenceFile getPreferenceFile()
		throws IOException
	{
		if (_preference_file == null) {
			_preference_file = _detection_rules._detector_context.createPreferenceFile(getName());
		} // if there's no preference file
		return _preference_file; 
	}
	
	/**
	 * For a rule that was never saved there is nothing on disk, so this does nothing.
	 */
	void performDelete()
	{
		if (_preference_file != null) {
			_preference_file.deleteDestination();
		} // if there's a preference file
	}
	
	/**
	 * Writes the whole property set with no header comment. _changed is reset only after a write
	 * completes without an exception, so a failed write is attempted again on the next save.
	 */
	void performSave()
		throws IOException
	{
		if (! _changed) return;
		OutputStream out = new BufferedOutputStream(getPreferenceFile().openDestination());
		try {
			_props.store(out, null);
		} finally {
			out.close();
		}
		_changed = false;
	}

	/**
	 * Stays null until the rule is loaded from a file or saved for the first time.
	 */
	private PreferenceFile _preference_file = null;
	// Privileged with DetectionRuleEditor
	final Properties _props = new Properties();
	// Privileged with DetectionRuleEditor
	boolean _changed = false;
	/**
	 * The owning model, whose active set, delete queue and editors this rule updates directly.
	 */
	private final DetectionRulesModel _detection_rules;

	/**
	 * Checks the rule against the defaults for its file, which is null for an unsaved rule, with
	 * the rule's own properties laid over them. A later key overrides a default one.
	 */
	@SuppressWarnings("nls")
	IStatus testValidity()
	{
		Properties props = CustomConfigurationRules.createDefaultRuleProperties(_preference_file);
		props.putAll(_props);
		try {
			// The rule is reported as a warning only when neither a detector nor a parser can be
			// built from the merged properties.
			if (	FieldAssignmentDetectorContext.loadDetector(props, new FieldAssignmentDetectorContext()) == null
				&&	ParserRegistryConfiguration.loadParser(props) == null)
				return new Status(
						IStatus.WARNING, "com.dalvinia.wpicore", 0,
						TextFactory.getText("DetectionRule.test_detector_unspecified", new Object[]{getName()}),
						null);
		} catch (IllegalArgumentException e) {
			// A bad property value is reported together with the exception's message.
			return new Status(
				IStatus.WARNING, "com.dalvinia.wpicore", 0,
				TextFactory.getText(
					"DetectionRule.test_detector_illegal_value",
					new Object[]{getName(), e.getLocalizedMessage()}),
				e);
		} catch (RuntimeException e) {
			// Any other runtime failure while loading is reported as an invalid rule.
			return new Status(
				IStatus.WARNING, "com.dalvinia.wpicore", 0,
				TextFactory.getText(
					"DetectionRule.test_detector_invalid",
					new Object[]{getName()}),
				e);
		}
		// Either a detector or a parser loaded.
		return Status.OK_STATUS;
	}
}

package com.dalvinia.plugin.wpicore.wizards.composite;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.identity.IdentityEditor;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPageWithCompatibilityChart;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

//knows if the feature we're looking at needs Pro.
//the idea is that you can uncheck things or otherwise flip something on an identity and the rug gets pulled out from under
//some feature that uses that flag.  This can get complicated if you have optional features that use other optional features
//that are dependent on a flag that the user might leave unchecked, so the correct thing to do is to make a tree.
//Children created from a parent hook up the parent -> child relationship, and evaluation walks
//all the way up to the root.
public class ProRequirementSynchronizer {
	//start a tree
	public ProRequirementSynchronizer(HTTPTestCase httptc) {
		_parent = null;
		_testcase = httptc;
		// The label text is fixed once, from the test case's dynamic-content scan and the
		// application mode at construction; children copy it.
		if ( _testcase.scanForDynamicContent() ) {
			_text = TextFactory.getText("ProRequirementSynchronizer.already_pro");
		} else if ( !_testcase.scanForDynamicContent() && !ApplicationMode.getInstance().isLite() ) {
			_text = TextFactory.getText("ProRequirementSynchronizer.testcase_requires_pro");
		} else {
			_text = TextFactory.getText("ProRequirementSynchronizer.wizard_requires_pro");
		}
		_listeners = new ArrayList<ProRequirementListener>();
		_monitors = new ArrayList<ProRequirementMonitor>();
	}
	
	//monitor a boolean that is derived from some value and is used to notify listeners but isn't a source of change
	public void addMonitor(ProRequirementMonitor monitor) {
		_monitors.add(monitor);
	}

	/**
	 * A null child (DOES_NOT_REQUIRE_PRO) removes the id, so an entry exists only while that
	 * branch may need Pro. The same id overwrites, and a null id is a valid HashMap key.
	 */
	public void delegateProRequirement(String id, ProRequirementSynchronizer subrequiresPro) {
		if ( subrequiresPro == DOES_NOT_REQUIRE_PRO ) {
			_pro_requirements.remove(id);
		} else {
			_pro_requirements.put(id, subrequiresPro);
		}
	}
	
	/**
	 * True maps onto the shared REQUIRES_PRO sentinel and false onto removal, so each id holds at
	 * most one flag per node.
	 */
	public void setProRequirement(String id, boolean requiresPro) {
		delegateProRequirement(id,requiresPro?REQUIRES_PRO:DOES_NOT_REQUIRE_PRO);
	}
	
	public static class ProButton {
		public Composite	_composite;
		public Button		_button;
		public Label		_label;
	}
	
	public static ProButton createProFlaggedButton(
			Composite parent, int buttonFlag, ProRequirementSynchronizer req) {
		ProButton rc = new ProButton();
		rc._composite = new Composite(parent,SWT.NONE);
		rc._button = new Button(rc._composite,buttonFlag);
		rc._label = new Label(rc._composite,SWT.NONE);
		rc._composite.setLayout(new GridLayout(2,false));
		rc._button.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
		rc._label.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false));
		if ( req != null ) {
			// Only the subtree below req counts here, not the whole tree from the root.
			if ( req.evaluateDownstream().size() > 0 ) {
				rc._label.setImage(WPImageCache.getInstance().getImage("ProIcon-25x16.png"));
			} else {
				rc._label.setImage(WPImageCache.getInstance().getImage("ProLiteIcon-25x16.png"));
			}
		}
		return rc;
	}
	
	public void addListener(ProRequirementListener prl) {
		_listeners.add(prl);
		// A new listener is told the current state at once, which also runs every monitor.
		notifyListeners();
	}
	
	public void connectToWizardPage(final PlainTextWizardPageWithCompatibilityChart page) {
		addListener(new ProRequirementListener() {
			public void notifyProRequirement(boolean requires_pro) {
				page.getProCompatibilityChart().setTextLabel(_text,requires_pro);
			}
		});
	}
	
	public void connectToIdentityEditor(final IdentityEditor editor) {
		_monitors.add(new ProRequirementMonitor() {
			public void checkProRequirement() {
				boolean hasDynamicContent = false;
				if ( editor.getIdentity() != null ) {
					hasDynamicContent = editor.getIdentity().hasDynamicContent();
				}
				// This uses the null id, so it replaces any other setProRequirement(null, ...)
				// flag on this node.
				setProRequirement(null,hasDynamicContent);
			}
		});
		editor.addEditListener(new Listener() {
			public void handleEvent(Event event) {
				notifyListeners();
			}
		});
		notifyListeners();
	}
	
	public ProRequirementSynchronizer createChild() {
		return new ProRequirementSynchronizer(this);
	}
	
	//a child that always requires Pro
	public ProRequirementSynchronizer createRequirement() {
		ProRequirementSynchronizer rc = new ProRequirementSynchronizer(this);
		rc.setProRequirement(null,true);
		return rc;
	}
	
	public void connectToCompatibilityChart(final ProCompatibilityChart chart) {
		addListener(new ProRequirementListener() {
			public void notifyProRequirement(boolean requires_pro) {
				chart.setTextLabel(_text,requires_pro);
			}
		});
	}
	
	public ProCompatibilityChart createCompatibilityChart(Composite parent) {
		ProCompatibilityChart rc = new ProCompatibilityChart(parent,SWT.NONE);
		connectToCompatibilityChart(rc);
		return rc;
	}
	
	public void connectToButton(final String id, final Button button, final boolean inverse) {
		// A root has no parent to register this branch under.
		if ( _parent == null ) {
			throw new NullPointerException("Must have a parent.");
		}
		//need to reference back to the parent here.
		_monitors.add(new ProRequirementMonitor() {
			public void checkProRequirement() {
				// The parent holds this node, so this whole subtree counts while the button is
				// selected and its enabled state differs from inverse. With inverse false it must
				// be selected and enabled; with inverse true, selected and disabled.
				_parent.delegateProRequirement(id,
					( button.getSelection() && (button.isEnabled() != inverse) ) ? ProRequirementSynchronizer.this : DOES_NOT_REQUIRE_PRO);
			}
		});
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				notifyListeners();
			}
		});
		notifyListeners();
	}
	
	public void notifyListeners() {
		// evaluate() runs all monitors first, so the state reflects the widgets as they are now.
		boolean state = evaluate();
		for ( ProRequirementListener l : _listeners ) {
			l.notifyProRequirement(state);
		}
	}
	
	/*
	 * @return		true if the test case has dynamic content or anything in the tree requires Pro
	 */
	public boolean evaluate() {
		// Dynamic content decides on its own, and the monitors are not run in that case.
		if ( _testcase.scanForDynamicContent() ) {
			return true;
		}
		for ( ProRequirementMonitor monitor : _monitors ) {
			monitor.checkProRequirement();
		}
		// This evaluates from the root, because listeners are shared across the tree and must all
		// see the same answer.
		return getRoot().evaluateDownstream().size() > 0;
	}
	
	/**
	 * This counts only this node's subtree, but the monitor list is shared, so every monitor in
	 * the tree still runs.
	 */
	public boolean evaluateChildren() {
		for ( ProRequirementMonitor monitor : _monitors ) {
			monitor.checkProRequirement();
		}
		return evaluateDownstream().size() > 0;
	}
	
	public Set<String> evaluateDownstream() {
		Set<String> rc = new HashSet<String>();
		for ( Map.Entry<String,ProRequirementSynchronizer> entry : _pro_requirements.entrySet() ) {
			// The match is by identity with the sentinel, whose map is always empty, so the
			// recursion stops there. Delegated keys are not added themselves, only their
			// descendants' flags. For example, root {"a" -> child} with child {null ->
			// REQUIRES_PRO} gives {null}, size 1.
			if ( entry.getValue() == REQUIRES_PRO ) {
				rc.add(entry.getKey());
			}
			rc.addAll(entry.getValue().evaluateDownstream());
		}
		return rc;
	}
	
	private ProRequirementSynchronizer getRoot() {
		if ( _parent != null ) {
			return _parent.getRoot();
		}
		return this;
	}
	
	public boolean isInQuestion() {
		return !ApplicationMode.getInstance().isDemo(_testcase);
	}
	
	//child node sharing the parent's test case, text, listeners and monitors
	private ProRequirementSynchronizer(ProRequirementSynchronizer synchronizer) {
		_parent = synchronizer;
		_testcase = synchronizer._testcase;
		_text = synchronizer._text;
		_listeners = synchronizer._listeners;
		_monitors = synchronizer._monitors;
	}
	
	private final ProRequirementSynchronizer _parent;
	private final HashMap<String,ProRequirementSynchronizer> _pro_requirements = new HashMap<String,ProRequirementSynchronizer>();
	private final HTTPTestCase _testcase;
	private final String _text;
	private final ArrayList<ProRequirementListener> _listeners;
	private final ArrayList<ProRequirementMonitor> _monitors;
	
	//need a static object that can be used as a requires requirement
	private static final ProRequirementSynchronizer REQUIRES_PRO = new ProRequirementSynchronizer();
	/**
	 * Null stands for no requirement, and delegating it removes the entry.
	 */
	private static final ProRequirementSynchronizer DOES_NOT_REQUIRE_PRO = null;
	private ProRequirementSynchronizer() {
		_parent = null;
		_testcase = null;
		_text = "Oops.  This text should never appear.";
		_listeners = new ArrayList<ProRequirementListener>();
		_monitors = new ArrayList<ProRequirementMonitor>();
	}
	private interface ProRequirementListener {
		public void notifyProRequirement(boolean requires_pro);
	}
	public interface ProRequirementMonitor {
		public void checkProRequirement();
	}
}

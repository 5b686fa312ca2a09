package com.dalvinia.plugin.wpicore.wizards.validators;

import com.aldelix.command.Command;
import com.aldelix.command.CompoundCommand;
import com.aldelix.trainer.command.CreateActorsCommand;
import com.aldelix.trainer.command.MarkTestcaseConfiguredCommand;
import com.aldelix.trainer.command.RemoveActorsCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.global.RuleConflictCollector;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.IWizardContainer;

/**
 * Sub-wizard that decides and applies the automatic validators for one test case, either through
 * its pages or straight from the saved or default rule settings.
 */
public class ValidationWizard extends SubWizard {
  /**
   * @wbp.parser.constructor
   */
  public ValidationWizard(HTTPTestCase httptc, FormToolkitCreator creator) {
    super();
    // Every command built here targets this test case, so it must not be null.
    Assert.isNotNull(httptc);
    _testcase = httptc;
    // With no creator given, the wizard makes its own; dispose hands this wizard back to whichever
    // creator is kept.
    if (creator == null)
      creator = new FormToolkitCreator(this);
    _toolkit_factory = creator;
    this.setNeedsProgressMonitor(true);
  }
  
  public ValidationWizard(HTTPTestCase httptc) {
    this(httptc, null);
  }

  @Override
  public void addPages() {
    _intro_page = new PlainTextWizardPage("intro", _toolkit_factory);
    _intro_page.configureText("ValidationWizard.intro");
    // The intro page starts incomplete, and nothing in this class marks it complete.
    _intro_page.setPageComplete(false);
    addPage(_intro_page);
    
    // The selection page is built when the field is initialised, so it already exists when
    // setContainer registers its listener.
    addPage(_selection_page);
  }
  
  @Override
  public void flatten(final ArrayList<PrioritizedFinishable> finishable_list) {
    // This finishable runs no analysis; it applies whatever the last discoverValidators call left
    // in _assigned_validators.
    finishable_list.add(
        new PrioritizedFinishable() {
        @Override
        public void run(IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException 
        {
          // Applying is a single command with no measurable steps, so the total work is UNKNOWN.
          monitor.beginTask(TextFactory.getText("ValidationWizard.applying"), IProgressMonitor.UNKNOWN);
          configureValidators();
          monitor.done();
        }
      }
    );
  }
  
  @Override
  public void dispose() {
    _toolkit_factory.dispose(this);
    super.dispose();
  }

  /**
   * Runs along the test case performing analysis to discover the proper
   * set of validators that should be added to the test case.
   * <p>
   * <b>NOTE:</b> This is common between the Wizard and automatic approaches.
   * <p>
   * @param analyzer the analyzer to use for work.
   * @param collector an optional conflict collector, may be null
   */
  void discoverValidators(ValidationRuleList analyzer, RuleConflictCollector collector) {
    // Cleared first so each analysis replaces the previous result instead of adding to it.
    _assigned_validators.clear();
    analyzer.assignValidators(_testcase, _assigned_validators, collector);
  }

  /**
   * Replaces the automatic validators of the test case with the
   * _assigned_validators and marks the test case configured, running inside
   * of a command.
   * <p>
   * <b>NOTE:</b> This is common between the Wizard and automatic approaches.
   * <p>
   * @throws InvocationTargetException if the command fails
   */
  void configureValidators() throws InvocationTargetException {
    // Removing the "#AutomaticValidator" actors before creating the new ones makes the result
    // replace the automatic validators rather than add to them. The three steps, including marking
    // the test case configured, run as one compound command.
    Command many = new CompoundCommand("Configure Validators", HttpValidator.class, new Command[] {
        new RemoveActorsCommand(_testcase, "#AutomaticValidator", ActorListAccessor.VALIDATORS),
        new CreateActorsCommand(_assigned_validators),
        new MarkTestcaseConfiguredCommand(_testcase, true),
      });
    try {
      many.execute();
    }
    catch (Exception e) {
      // Any failure is wrapped so it can leave run() through its declared exception.
      throw new InvocationTargetException(e);
    }
  }
  
  @Override
  public void flattenWithDefaultSettings(final ArrayList<PrioritizedFinishable> finishable_list) {
    finishable_list.add(
        new PrioritizedFinishable() {
        @Override
        public void run(IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException 
        {
          // Three units of work: load the rules, discover the validators, configure them. The last
          // unit is covered by done().
          monitor.beginTask(TextFactory.getText("ValidationWizard.autoconfig"), 3);
          ValidationRuleList analyzer = new ValidationRuleList();
          try {
            // If the config file cannot be loaded, the default rules are used, so automatic setup
            // always has a rule set.
            analyzer.loadFromFile();
          }
          catch (Exception e) {
            Debug.log.out("ValidationWizard - unable to load validators config file, restoring default settings", e);
            analyzer.initializeDefaultValidationRules();
          }
          monitor.worked(1);
          // No conflict collector here: automatic setup does not gather rule conflicts.
          discoverValidators(analyzer, null);
          monitor.worked(1);
          configureValidators();
          monitor.done();
        }
      }
    );
  }
  @Override
  public void setContainer(IWizardContainer wizardContainer) {
    super.setContainer(wizardContainer);
    // The selection page hears about page changes only when the container can report them.
    if (wizardContainer instanceof IPageChangeProvider) {
      ((IPageChangeProvider)wizardContainer).addPageChangedListener(_selection_page._reanalyzer);
    }
  }

  private ValidationRuleSelectionPage _selection_page = new ValidationRuleSelectionPage();
  final HTTPTestCase _testcase;
  private final FormToolkitCreator _toolkit_factory;
  /**
   * The validators assigned by the last analysis.
   * <p>
   * <b>NOTE:</b> Do not attempt to write directly to this collection. It is
   * filled by discoverValidators. 
   */
  final Collection<ActorAssignment<HttpValidator>> _assigned_validators = Collections
      .synchronizedList(new LinkedList<ActorAssignment<HttpValidator>>());

  PlainTextWizardPage _intro_page;
}

/*
 * A wizard page that stacks the controls of the cleanup selectors it is given inside one scrolled
 * form and gathers what the user selected in them. createControl asks each selector to build its
 * controls and measures the body's natural height. It then registers one shared expansion listener
 * on every selector, which raises the form's minimum height as sections open. getSelectedEntries
 * joins each selector's selections in array order. The selectors array must be non-null before
 * createControl or getSelectedEntries runs, because both iterate it.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

class RepositoryCleanupItemsPage extends WizardPage {

  /**
   * The repository and toolkit factory are asserted non-null, while the test case and the
   * selectors array are stored exactly as passed.
   */
  public RepositoryCleanupItemsPage(WptRepository r, HTTPTestCase o,
      FormToolkitCreator toolkit_factory, CleanupSelector[] selectors) {
    super("RepositoryCleanupItems", TextFactory.getText("RepositoryBackupPage.title"), null);
    
    Assert.isNotNull(r);
    _repo = r;
    _testcase = o;
    
    Assert.isNotNull(toolkit_factory);
    _toolkit_factory = toolkit_factory;
    
    _cleanup_selectors = selectors;
    
    setMessage(TextFactory.getText("RepositoryCleanupItemsPage.message"));
    setDescription(TextFactory.getText("RepositoryCleanupItemsPage.description"));
  }
  
  @Override
  public void createControl(Composite parent) {

    // The toolkit comes from the shared factory, and its background is matched to the parent so
    // the form blends into the wizard page.
    FormToolkit toolkit = _toolkit_factory.getToolkit();
    toolkit.setBackground(parent.getBackground());
    final ScrolledForm form = toolkit.createScrolledForm(parent);
    final Composite body = form.getBody();
    body.setLayout(new GridLayout(1, false));

    // i is declared outside the loop so that afterwards it equals the selector count, which the
    // countdown loop below reuses.
    int i=0;
    for (; i < _cleanup_selectors.length; ++i) {
      _cleanup_selectors[i].createControls(body, toolkit);
    }
    
    // The height is measured once, after every selector has built its controls, and serves as the
    // fixed base for every later recalculation.
    final int base_height = body.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
    
    final ExpansionAdapter expansionAdapter = new ExpansionAdapter() {
      public void expansionStateChanged(ExpansionEvent e) {
        // each expanded selector adds room for five list rows
        int h = base_height;
        // h is rebuilt from the base on each event rather than adjusted, so collapsing a section
        // removes its extra room; for example, base 300 with two expanded sections of item height
        // 18 gives 300 + 90 + 90 = 480.
        for (CleanupSelector o : _cleanup_selectors) {
          if (o.isExpanded()) {
            h += (o._entry_names.getItemHeight() * 5);
          }
        }
        // setMinHeight updates the scroll range, and layout(true, true) re-lays out nested
        // children so the expanded sections get their space.
        form.setMinHeight(h);
        form.layout(true, true);
      }
    };
    
    // The pre-decrement walks i from count-1 down to 0; with three selectors, i takes 2, 1, 0 and
    // stops when --i yields -1, and an empty array runs no iteration. Each selector gets the
    // listener before initOptions is called.
    for (;-1 != --i;) {
      _cleanup_selectors[i].addExpansionListener(expansionAdapter);
      _cleanup_selectors[i].initOptions();
    }
    
    form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    form.setExpandVertical(true);
    setControl(form);
        
  }
      
  public List<CleanupEntry> getSelectedEntries() {
    // 100 is only an initial capacity, and the list grows past it as needed.
    List<CleanupEntry> entries = new ArrayList<CleanupEntry>(100);
    for (CleanupSelector o : _cleanup_selectors) {
      entries.addAll(o.getSelectedEntries());
    }
    return (entries);
  }
  
  CleanupSelector[] _cleanup_selectors = null;
  private final WptRepository             _repo;
  private final HTTPTestCase               _testcase;
  private final FormToolkitCreator _toolkit_factory;
    
}

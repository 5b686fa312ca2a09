/*
 * Edits a datasource defined by a script. A vertical sash holds an editable script area above a
 * read-only result area. Each change to the script text builds a ScriptedSource, evaluates it
 * against the repository's datasets, shows the value or the exception text, and fires a change
 * event. setSource loads the script from a ScriptedSource, or otherwise from a template file in
 * the configuration location, falling back to an empty script. getSource builds a new
 * ScriptedSource from the current text on each call.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.aldelix.io.FileUtilities;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.ScriptedSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ScriptedDatasourceEditor extends DatasourceEditor {
  private final Composite _body;
  private final Text _script_field;
  private final Text _result_field;
  
  public ScriptedDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent){
    super(context, parent);
    // Read once here. Every evaluation's parameter provider uses this dataset list.
    _datasets = context._repository.getDatasetList();
    _body = new Composite(parent, SWT.NONE);
    _body.setLayout(new GridLayout(1, false));
    LiveSashForm sash_form = new LiveSashForm(_body, SWT.VERTICAL);
    sash_form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // the script panel
    Composite script_panel = new Composite(sash_form, SWT.NONE);
    script_panel.setLayout(new GridLayout(1, false));
    Label label = new Label(script_panel, SWT.NONE);
    label.setText(TextFactory.getText("Script:")); //$NON-NLS-1$
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    _script_field = new Text(script_panel, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
    _script_field.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // A read-only context shows the script but blocks changes, so no modify events come from
    // typing.
    _script_field.setEditable(!context._read_only);
    // The listener field's initializer has already run, so it is not null here.
    _script_field.addListener(SWT.Modify, _modify_listener);
    // the results panel
    Composite result_panel = new Composite(sash_form, SWT.NONE);
    result_panel.setLayout(new GridLayout(1, false));
    label = new Label(result_panel, SWT.NONE);
    label.setText(TextFactory.getText("Result:")); //$NON-NLS-1$
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    _result_field = new Text(result_panel, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
    _result_field.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    _result_field.setEditable(false);
    
    sash_form.setChildBorder(script_panel, 0);
    sash_form.setChildBorder(result_panel, 0);
  }

  @Override
  public void setSource(DatasourceEditorSelectionContext context){
    String script = null;
    DataSource model = context.getSource();
    // Any other kind of source, or none, falls through to the template.
    if (model != null && model instanceof ScriptedSource)
      script = ((ScriptedSource)model).getScript().getScriptText();
    if (script == null){
      try {
        script = FileUtilities.loadTextFile(new File(SystemProperties.getConfigFileLocation(), "scripts/datasource_template.js")); //$NON-NLS-1$
      } catch (IOException e){
        // An unreadable template leaves the editor with an empty script rather than failing.
        script = ""; //$NON-NLS-1$
      }
    }
    // Text.setText sends a Modify event, so loading a script also evaluates it and fires a change
    // event.
    _script_field.setText(script);
  }  

  @Override
  public DataSource getSource(){
    String text = _script_field.getText();
    return new ScriptedSource(DataSourceInitializer.createUserInitiatedContext(), new DatasourceScript("datasource script", text)); //$NON-NLS-1$
  }
  
  @Override
  public Control getControl(){
    return _body;
  }
  
  private class ScriptChangedListener implements Listener {
    public void handleEvent(Event event){
      try {
        // The script is rebuilt from the current text, giving a fresh source for every keystroke.
        DatasourceScript script_model = new DatasourceScript("script", _script_field.getText()); //$NON-NLS-1$
        ScriptedSource source = new ScriptedSource(DataSourceInitializer.createUserInitiatedContext(), script_model);
        UserState user_state = new UserState();
        // Gives the script a new user state whose parameters come from the repository's datasets.
        user_state.setParameterProvider(new ParameterProvider(new ParameterSetProvider(_datasets, false)));
        script_model.initUserState(user_state);
        DataSourceAssembler assembler = new DataSourceAssembler(user_state);
        String result = DataSourceAssembler.getValueAsString(assembler, source);
        _result_field.setText(result);
      } catch (Exception e){
        // Text.setText rejects null, and some exceptions carry no message
        _result_field.setText(e.getMessage() != null ? e.getMessage() : e.toString());
      }
      // Runs whether evaluation succeeded or failed, so listeners hear of every script change.
      fireChangeEvent();
    }
  }
  
  private final Listener _modify_listener = new ScriptChangedListener();
  private List<DataSet> _datasets;
}

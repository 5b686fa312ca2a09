/*
 * Builds a dialog that configures a ContentValidator for one HTTP transaction. It has three
 * sections: a pair of radio buttons that choose whether the text must or must not be found, a
 * DataFieldSelector that chooses the source of the text (fixed value, dataset field or user
 * variable), and a viewer showing the response content. Radio clicks and selector changes both go
 * through the shared Revalidator into updateValidationMessage, which sets the dialog message and
 * the OK status. A fixed value is searched for in a cached copy of the response, and the hit is
 * annotated in the viewer. Selecting text in the viewer while the fixed option is active copies
 * that text into the fixed value.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.content.ContentViewerFactory;
import com.dalvinia.plugin.wpicore.widgets.datasources.DataFieldListener;
import com.dalvinia.plugin.wpicore.widgets.datasources.DataFieldOption;
import com.dalvinia.plugin.wpicore.widgets.datasources.DataFieldSelector;
import com.dalvinia.plugin.wpicore.widgets.datasources.DatasetFieldOption;
import com.dalvinia.plugin.wpicore.widgets.datasources.FixedValueOption;
import com.dalvinia.plugin.wpicore.widgets.datasources.UserVariableOption;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The ContentValidatorCreationDialog allows a validator to be constructed.
 */
class ContentValidatorCreationDialog extends ActorCreationDialog<HttpValidator> implements ISelectionChangedListener
   {
   
   /**
    * Opens the dialog for a new validator, with no previous validator to prefill from.
    */
   public ContentValidatorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository)
      {
      this(parentShell,txn,repository,null);
      }

   /**
    * When old is not null, it prefills the must-find choice and, if its content source is a
    * VUStateDataSource, the source selector's default.
    */
   public ContentValidatorCreationDialog(Shell parentShell, HttpTransaction txn, Repository repository, ContentValidator old)
      {
      super(parentShell,repository);
      _transaction = txn;
      _old_validator = old;
      }

   @Override
   protected Control createDialogAreaControl(Composite parent)
      {
      // Each section stores its widgets in fields that the validation and actor-building methods
      // read later.
      Composite box_composite = new Composite(parent,SWT.NONE);
      box_composite.setLayout(new GridLayout(1,true));
      
      createVerifySection(box_composite);
      createContentSourceSection(box_composite);
      createResponseContentSection(box_composite);
      
      return box_composite;
      }
   

   @Override
   protected Control createContents(Composite parent)
      {
      Control ctrl = super.createContents(parent);
      
      // Only a VUStateDataSource source of the old validator is restored; any other source leaves
      // the selector's own default in place.
      if (this._old_validator != null && this._old_validator.getContentSource() instanceof VUStateDataSource)
         this._source_selector.setDefaultSelection((VUStateDataSource) this._old_validator.getContentSource());
      
      return ctrl;
      }


   /**
    * Update the display for the current content validator options.
    * @return {@code false} if no fixed value has been entered.
    */
   private boolean validateFixedValue()
      {
      // Cache the response text on first use.
      if (this._response_text == null)
         this._response_text = this._response_content.getDocument().get();

      String match_display_string;
      int severity;
      // An empty fixed value restores the default message and returns false, so
      // updateValidationMessage disables OK.
      String match_tx = _fixed_option.getText();
      if (match_tx.length() == 0)
         {
         restoreDefaultMessage();
         return false;
         }
      
      // _content_selected is true only while selectionChanged copies viewer text into the fixed
      // value; that text came from the response, so no search is needed.
      if (!this._content_selected)
         {
         // We are searching for the fixed value in the response.
         if (this._last_match_position == null)
            this._last_match_position = new Position(0);
         
         // Searches forward from the previous match so the highlight stays near where it was; with
         // a previous hit at 40, text that still occurs there is found again at 40.
         int match_offset = _response_text.indexOf(match_tx,this._last_match_position.offset);
         if (match_offset < 0)
            {
            // When nothing occurs at or after the previous offset, this searches backwards
            // instead; for example, previous offset 50, text length 4 and response length 100 give
            // min(54,100)-1 = 53 as the latest start considered, and an empty response gives -1,
            // so nothing is found.
            int upper_limit = Math.min(this._last_match_position.offset+match_tx.length(),this._response_text.length())-1;
            match_offset = _response_text.lastIndexOf(match_tx,upper_limit);
            }
         
         if (match_offset >= 0)
            {
            // The Position object is reused, so its offset becomes the start of the next search.
            this._last_match_position.offset = match_offset;
            this._last_match_position.length = match_tx.length();
            }
         else
            this._last_match_position = null;
         
         // Moves the _matched_text annotation in the response viewer to the new position, or
         // passes null when nothing matched.
         ContentViewerFactory.setAnnotationPostion(_response_content,  _matched_text, this._last_match_position);
         
         if (match_offset >= 0)
            match_display_string = TextFactory.getText("ContentValidatorCreation.fixed_value_found");
         else
            match_display_string = TextFactory.getText("ContentValidatorCreation.fixed_value_not_found");
         
         boolean match_found = (match_offset >= 0);
         boolean match_expected = _must_find.getSelection();
         // XOR gives a warning exactly when the outcome contradicts the chosen mode, for example
         // found while must-not-find is selected, or not found while must-find is selected.
         severity = ((match_found ^ match_expected) ? IMessageProvider.WARNING : IMessageProvider.INFORMATION);
         }
      else
         {
         // The user selected a region of the response to use as the fixed value.
         match_display_string = TextFactory.getText("ContentValidatorCreation.fixed_value_found");
         severity = IMessageProvider.INFORMATION;
         }
      // Clearing the flag here means a region selection skips the search for this one validation
      // only.
      this._content_selected = false;
      setMessage(match_display_string,severity);
      
      // A WARNING severity still returns true, so a mismatch between the response and the chosen
      // mode warns without disabling OK.
      return true;
      }

   void updateValidationMessage()
      {
      // Options are compared by identity with _fixed_option; every other option is judged only by
      // its own appearsValid.
      DataFieldOption option = this._source_selector.getSelectedOption();
      boolean is_ok = true;
      if (option == this._fixed_option)
         {
         if (!validateFixedValue())
            is_ok = false;
         }
      else
         {
         restoreDefaultMessage();
         is_ok = option.appearsValid();
         }
      
      setOkStatus(is_ok);
      }
   
   @Override
   protected HttpValidator createActor()
      {
      ContentValidator valid = new ContentValidator();
      // The content source is whatever field the selector yields for the option chosen when OK is
      // pressed.
      valid.setContentSource(_source_selector.getSelectedField());
      
      // Note: The UI is worded around the positive: show or must find in the selection.
      // However, internally the actor is worded around the negative: matches are errors.
      boolean error_on_match = !_must_find.getSelection();

      valid.setMatchIsError(error_on_match);
      return valid;
      }
   
   private Button createSelectionButton(Composite parent, String text, boolean defaultSelect)
      {
      Button rButton = new Button(parent,SWT.RADIO);
      rButton.setText(TextFactory.getText(text));
      rButton.setSelection(defaultSelect);
      // Every radio button shares the Revalidator, so toggling the mode re-runs validation and can
      // flip the severity between warning and information.
      rButton.addSelectionListener(this._revalidator);
      return rButton;
      }

   private void createVerifySection(Composite parent)
      {
      // There are two options for a validator:
      // (a) the text must be found in the response.
      // (b) the text must not be found in the response.
      Section verify_section = new Section(parent,Section.TWISTIE | Section.EXPANDED);
      verify_section.setText(TextFactory.getText("ContentValidatorCreation.verify_section_title"));
      Composite verify_composite = new Composite(verify_section,SWT.NULL);
      RowLayout verify_layout = new RowLayout(SWT.VERTICAL);
      verify_layout.fill = true;
      verify_layout.wrap = false;
      verify_layout.pack = true;
      verify_composite.setLayout(verify_layout);
      
      // _must_find starts selected for a new validator or when the old one does not treat a match
      // as an error; the second button takes the opposite state, and its state is only ever read
      // as the inverse of _must_find.
      this._must_find = createSelectionButton(verify_composite,"ContentValidatorCreationDialog.must_find",(this._old_validator == null || !this._old_validator.isMatchIsError()));
      createSelectionButton(verify_composite,"ContentValidatorCreationDialog.must_not_find",!this._must_find.getSelection());
      
      verify_section.setClient(verify_composite);
      verify_section.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
      }

   private void createContentSourceSection(Composite parent)
      {
      Section source_section = new Section(parent,Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION);
      source_section.setText(TextFactory.getText("ContentValidatorCreation.content_section_title"));
      source_section.setDescription(TextFactory.getText("ContentValidatorCreation.content_section_description"));
      Composite source_composite = new Composite(source_section,SWT.NONE);      
      source_section.setClient(source_composite);
      
      // The fixed value option is built with the response's content text charset.
      this._fixed_option = new FixedValueOption(this._transaction.getResponse().getContentTextCharset());
      // Adds SWT.MULTI and clears SWT.SINGLE, so the fixed value field can hold multi-line text
      // selected from the response.
      int text_style = this._fixed_option.getTextStyle();
      text_style |= SWT.MULTI;
      text_style &= ~SWT.SINGLE;
      this._fixed_option.setTextStyle(text_style);
      this._source_selector = new DataFieldSelector(this._fixed_option, new DatasetFieldOption(_repository), new UserVariableOption());
      // Registers the Revalidator, so changing the option or field triggers revalidation.
      this._source_selector.addListener(this._revalidator);
      this._source_selector.createControl(source_composite);
      
      source_section.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
      }
      
   private void createResponseContentSection(Composite parent)
      {
      Section response_section = new Section(parent,Section.TWISTIE | Section.EXPANDED);
      response_section.setText(TextFactory.getText("ContentValidatorCreation.response_section_title"));
      
      int view_style = 2840;
      // The annotation type passed here is the same string used for _matched_text below, which
      // validateFixedValue moves to each match.
      this._response_content = ContentViewerFactory.createResponseViewer(_transaction,response_section,view_style,"com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation");
      // The dialog listens to the viewer's selection so that highlighted response text can become
      // the fixed value.
      this._response_content.addSelectionChangedListener(this);
     this. _matched_text = new Annotation("com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation",true,null);
      response_section.setClient(this._response_content.getControl());
      
      GridData layout = new GridData(SWT.FILL,SWT.FILL,true,true);
      // The size hints set a modest preferred size, while the grab flags let the viewer take any
      // remaining space.
      layout.heightHint = 100;
      layout.widthHint = 300;
      
      response_section.setLayoutData(layout);
      }

   @Override
   public void selectionChanged(SelectionChangedEvent event)
      {
      // The only change listener for this content viewer is here.
      // If content is selected, use the selection as the default text
      // for a fixed value.
      if (!this._fixed_option.isSelected())
         return;
      
      ISelection selection = event.getSelection();
      if (selection instanceof ITextSelection)
         {
         ITextSelection text_selection = (ITextSelection) selection;
         if (text_selection.getLength() > 0)
            {
            this._fixed_option.setText(text_selection.getText());
            // Setting the flag before revalidating makes validateFixedValue report the value as
            // found without searching.
            this._content_selected = true;
            this.updateValidationMessage();
            // updateValidationMessage clears the flag, so the next validation searches for the
            // text in the response again.
            this._content_selected = false;
            }
         }
      }
  
   /**
    * One instance is shared by the radio buttons and the source selector, so every change goes
    * through updateValidationMessage.
    */
   private final Revalidator _revalidator = new Revalidator();
   private class Revalidator extends SelectionAdapter implements DataFieldListener
      {
      @Override
      public void widgetSelected(SelectionEvent e)
         {
         updateValidationMessage();
         }

      @Override
      public void fieldSelectionChanged(DataFieldSelector selector)
         {
         updateValidationMessage();
         }
      }

   private final ContentValidator _old_validator;
   private final HttpTransaction _transaction;
   private Button _must_find;

   private DataFieldSelector _source_selector;
   private FixedValueOption _fixed_option;
   
   private SourceViewer _response_content;
   private Annotation _matched_text;
   /**
    * Holds the start of the next search; it is set to null after a failed search, so the following
    * search restarts at offset 0.
    */
   private Position _last_match_position = null;
   
   private boolean _content_selected = false;
   /**
    * A copy of the viewer document taken at the first fixed-value validation; later changes to
    * that document are not seen.
    */
   private String _response_text;
   }

package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedNvpParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedRegexParserConfiguration;

import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A widget for editing the user selected for editing parser configuration.
 * <p>
 * To edit a parser, the caller passes in a parser that will be edited.
 * <p>
 * The first editor that can handle the parser is shown; a parser without
 * a configuration shows a message instead of an editing group.
 * <p>
 * If the editor is already showing values equal to the parser's, the
 * widgets are left untouched.
 *
 */
final public class ParserConfigurationEditPane extends Composite {
   
   /**
    * The interface you must fill to process edit events.
    */
   public static interface ParserConfigurationEditListener {
      /**
       * Receives a parser newly built from the widget contents on every accepted edit.
       */
      public void parserConfigurationEdited(Parser new_parser);
   }

   /**
    * This class is used as a helper to partition the parsers.
    */
   public static abstract class ParserConfigurationEditor {
      
      /**
       * This method creates the editor.
       *
       * @param parent The parent composite on which the editor should be created.
       */
      abstract public void createEditor(Composite parent);

      /**
       * This method returns true if this editor can edit the parser.
       * 
       * @param p The parser that is to be edited.
       * @return true if the editor can handle the parser.
       */
      abstract public boolean canEdit(Parser p);
      
      /**
       * This method fills the editor with the configuration of the parser.
       * 
       * @param p The parser that we will be editing
       */
      abstract public void setConfiguration(Parser p);

      /**
       * The widget resulting from the createEditor call.  
       */
      protected Composite _editor;

      /**
       * The listener fired when things change.
       */
      protected ParserConfigurationEditListener _listener;
   }
   
   /**
    * Edits a single-character name/value delimiter and a set of field delimiters.
    */
   public static class NvpParserConfigurationEditor extends ParserConfigurationEditor {

      @Override
      public void createEditor(Composite parent) {
         // setParser calls this only while _editor is null, so the widgets are built once.
         if (_editor == null)
            _editor = new Composite(parent, SWT.NONE);
         
         _editor.setLayout(new GridLayout(3, true));

         Label name_value_line_labl = new Label(_editor, SWT.NONE);
         name_value_line_labl.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
         name_value_line_labl.setText(TextFactory.getText("ParserConfigurationEditPane.name_value_delimiter"));
         
         _name_value_text = new Text(_editor, SWT.BORDER);
         _name_value_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
         // Only the first byte of this text is used as the delimiter.
         _name_value_text.setTextLimit(1);
         
         Label field_delimiter_labl = new Label(_editor, SWT.NULL);
         field_delimiter_labl.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
         field_delimiter_labl.setText(TextFactory.getText("ParserConfigurationEditPane.field_delimiters"));
         
         _field_delimiter_text = new Text(_editor, SWT.BORDER);
         _field_delimiter_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
         
         // The listeners are attached after both text widgets exist, because fireParserEvent reads
         // both of them.
         _name_value_text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
               fireParserEvent();
            }
         });
         
         _field_delimiter_text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
               fireParserEvent();
            }
         });
      
      }

      /**
       * This method returns true if this widget can edit the parser.
       * 
       * @param p The parser to be edited.
       * @return true if this widget can edit the parser.
       */
      @Override
      public boolean canEdit(Parser p) {
         if (p == null)
            return false;
         
         if (p.getConfiguration() instanceof UserDefinedNvpParserConfiguration) {
            return true;
         }
         else {
            return false;
         }
      }

      @Override
      public void setConfiguration(Parser p) {
         
         // disable events firing during programmatic update of widgets
         ParserConfigurationEditListener listener = _listener;
         // setText fires the modify listeners. Without this, the program's own update would be
         // reported as a user edit.
         _listener = null;
         
         // Callers must pass only a parser that canEdit accepted; otherwise the cast fails.
         UserDefinedNvpParserConfiguration pc = (UserDefinedNvpParserConfiguration)p.getConfiguration();
         
         // The stored delimiter is turned into a one-character string so it can be compared with
         // the widget text.
         String new_delimiter = "" + (char)pc.getNvpDelimiter();
         // Text is set only when it differs, which leaves the caret and any pending edit alone
         // when the values already match.
         if (!new_delimiter.equals(_name_value_text.getText())) {
            _name_value_text.setText(new_delimiter);
         }
         if (!new String(pc.getFieldDelimiters()).equals(_field_delimiter_text.getText())) {
            _field_delimiter_text.setText(new String(pc.getFieldDelimiters()));
         }
         
         // restore listener state
         _listener = listener;
      }

      private void fireParserEvent() {
         if (_listener == null)
            return;
         
         // An empty delimiter produces no event, because getBytes()[0] would have no byte to read.
         if (_name_value_text.getText().length() <= 0)
            return;
         
         // The field delimiters may be empty and are passed through as they are.
         _listener.parserConfigurationEdited(
         new UserDefinedNvpParserConfiguration(_field_delimiter_text.getText().getBytes(), _name_value_text.getText().getBytes()[0])
            .construct());
      }

      /**
       * The widget for editing the Name/Value delimiter.
       */
      private Text _name_value_text;

      /**
       * The text widget for editing the list of delimiters.
       */
      private Text _field_delimiter_text;   
   }
   
   /**
    * Edits a regular expression and shows whether it compiles.
    */
   public static class RegexParserConfigurationEditor extends ParserConfigurationEditor {

      @Override
      public void createEditor(Composite parent) {
         
         if (_editor == null)
            _editor = new Composite(parent, SWT.NULL);
         _editor.setLayout(new GridLayout(3, true));
         
         Label names_expr_labl = new Label(_editor, SWT.NULL);
         names_expr_labl.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
         names_expr_labl.setText(TextFactory.getText("ParserConfigurationEditPane.regex_pattern"));
         
         _pattern = new Text(_editor, SWT.BORDER);
         _pattern.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
         
         // The error label spans all three grid columns.
         _error_report_line = new Label(_editor, SWT.NULL);
         _error_report_line.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
         
         _pattern.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
               fireParserEvent();
            }
         });
      }

      /**
       * This method returns true if this widget can edit the parser.
       * 
       * @param p The parser to be edited.
       * @return true if this widget can edit the parser.
       */
      @Override
      public boolean canEdit(Parser p) {
         
         if (p == null)
            return false;
         
         if (p.getConfiguration() instanceof UserDefinedRegexParserConfiguration)
            return true;
         else 
            return false;
      }

      @Override
      public void setConfiguration(Parser p) {
         // disable events firing during programmatic update of widgets
         ParserConfigurationEditListener listener = _listener;
         _listener = null;

         UserDefinedRegexParserConfiguration pc = (UserDefinedRegexParserConfiguration)p.getConfiguration();
         if (!pc.getPattern().equals(_pattern.getText())) {
            _pattern.setText(pc.getPattern());
         }
         // The configuration's pattern compiled when it was built, so no error is shown.
         _error_report_line.setText("");
         
         // restore listener state
         _listener = listener;
      }
      
      private void fireParserEvent() {
         if (_listener == null)
            return;
         try {
            // An invalid pattern throws here, so the listener is not called and the last reported
            // parser stays in effect.
            UserDefinedRegexParserConfiguration result = new  UserDefinedRegexParserConfiguration(_pattern.getText());
            // The error message is cleared before the valid result is reported.
            _error_report_line.setText("");
            _listener.parserConfigurationEdited(result.construct());
         }
         catch (PatternSyntaxException pse) {
            // Note that we do not log these errors.  They happen on each keystroke.
            _error_report_line.setText(TextFactory.getText("ParserConfigurationEditPane.regex_does_not_compile"));
         }
      }

      private Text _pattern;
      private Label _error_report_line;         
   }
   
   /**
    * Shows a fixed message for a null parser or a parser without a configuration. It has no inputs
    * and never fires events.
    */
   public static class NullParserConfigurationEditor extends ParserConfigurationEditor {
      
      @Override
      public void createEditor(Composite parent) {
         if (_editor == null)
            _editor = new Composite(parent, SWT.NULL);
         _editor.setLayout(new GridLayout(1, false));

         _name = new Label(_editor, SWT.NULL);
         _name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
         _name.setText(TextFactory.getText("ParserConfigurationEditPane.not_customizable"));
      }

      /**
       * This method returns true if this editor can edit the parser.
       * 
       * @param p The parser that is to be edited.
       * @return true if the editor can handle the parser.
       */
      @Override
      public boolean canEdit(Parser p) {
         // A null parser lands here, so setParser(null) shows the not-customizable message.
         if (p == null)
            return true;
         
         if (p.getConfiguration() == null)
            return true;
         
         // Ok, we see a configuration, which we can't edit
         return false;
      }

      @Override
      public void setConfiguration(Parser p) {
         // As this is a null editor, we don't need to do anything here.
      }

      private Label _name;
   }

   /**
    * This is the list of editors we can show.
    * 
    * The first editor that can edit a parser is used.
    */
   private ParserConfigurationEditor [] _editors = { new NullParserConfigurationEditor(),
                                                     new NvpParserConfigurationEditor(), 
                                                     new RegexParserConfigurationEditor() };

   /**
    * Construct the new edit pane.
    *
    * @param parent The widget this one is a child of.
    * @param style The SWT style.
    */
   public ParserConfigurationEditPane(Composite parent, int style) {
      super(parent, style);
      // The stack layout shows exactly one editor composite at a time: the topControl.
      _stack_layout = new StackLayout();
      setLayout(_stack_layout);
   }
   
   /**
    * Set the listener that is called when things change.
    * 
    * @param listener The listener.
    */
   public void setListener(ParserConfigurationEditListener listener) {
      // The listener is also handed to the editor on screen, so that editor starts reporting
      // immediately.
      this._listener = listener;
      if (_current_editor != null)
         _current_editor._listener = listener;
   }
   
   /**
    * This method turns the edit pane into the appropriate label editor.
    * 
    * @param p The parser to be editted.
    */
   public void setParser(Parser p) {
      // The first matching editor wins. If none matches, the pane keeps showing the previous
      // editor.
      for (ParserConfigurationEditor editor : _editors) {
         if (editor.canEdit(p)) {
            // Each editor's widgets are built the first time it is needed.
            if (editor._editor == null) {
               // Make this lazily initialized
               editor.createEditor(this);
            }
            // Configuration is applied before the listener is attached, so filling the widgets
            // reports nothing.
            editor.setConfiguration(p);
            _stack_layout.topControl = editor._editor;
            // The editor being replaced is detached, so its hidden widgets no longer reach the
            // listener.
            if (_current_editor != null) {
               _current_editor._listener = null;
            }
            _current_editor = editor;
            _current_editor._listener = _listener;
            // The layout must run again for the new topControl to appear.
            layout();
            break;
         }
      }
   }
   
   /**
    * The listener we call on changes, if we have one.
    */
   private ParserConfigurationEditListener _listener = null;
   
   /**
    * The current editor we are working with.
    */
   private ParserConfigurationEditor _current_editor = null;
      
   /**
    * The stack layout we use.
    */
   private StackLayout _stack_layout;
}

/*
 * Shows a block of wizard text, either as a FormText inside a Forms Form when a toolkit creator is
 * given or as a wrapping Label otherwise. Setters store their value and push it to the control if
 * one exists, so they may be called before or after createControl. configureText fills the title,
 * message, description, text and height from resource keys built on a page tag.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class PlainTextWizardPage extends WpiWizardPage{
	
	protected Control _text;
	private String _wizard_text;
	private String _form_heading = null;
	private boolean _expand_urls  = false;
	private boolean _parse_wizard_tags = false;
	protected final FormToolkitCreator _toolkit_creator;
	protected int _suggested_height = 200;
	public static final int DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT = 450;
	

	public PlainTextWizardPage(final String title, final FormToolkitCreator toolkit_creator){
		
		super(title);
		_toolkit_creator = toolkit_creator;
	}
	
	/**
	 * The tag and URL flags are read here and at creation, so they must be set before the text for
	 * them to take effect.
	 */
	public void setWizardText(final String wizard_text){
		
		_wizard_text = wizard_text;
		if(_text instanceof FormText)
			((FormText)_text).setText(wizard_text,_parse_wizard_tags, _expand_urls);
		else if (_text instanceof Label)
			((Label)_text).setText(wizard_text);
	}
	
	public void suggestTextHeight(final int preferred_height){
		
		_suggested_height = preferred_height;
		
		if(_text !=null){
			final Object layout_data = _text.getLayoutData();
			// Only the wrap data from createTextWrapData is adjusted, and the parent is laid out
			// again so the new height shows.
			if(layout_data instanceof TableWrapData){
				((TableWrapData)layout_data).heightHint =preferred_height;
				_text.getParent().layout();
			}
		}
	}
	
	public boolean getExpandWizardTextURLs(){
		return _expand_urls;
	}
	
	public void setExpandWizardTextURLs(final boolean expand_urls){
		
		// A plain Label cannot render tags or links, so both options need the toolkit path.
		if(expand_urls && _toolkit_creator == null)
			throw new IllegalStateException("URL Expansion only enabled for toolkit controls");
		_expand_urls = expand_urls;
	}
	
	public boolean getParseWizardTextTags(){
		return _parse_wizard_tags;
	}
	
	public void setParseWizardTextTags(final boolean parse_wizard_tags){
		
		if(parse_wizard_tags && _toolkit_creator == null)
			throw new IllegalStateException("Tag Parsing only enabled for toolkit controls");
		_parse_wizard_tags = parse_wizard_tags;
	}
	
	public final void configureText(final String page_tag){
		configureText(page_tag,null,null,null,null);
	}
	
	public void configureText(final String page_tag, final Object [] title_params, final Object [] desc_params, final Object [] msg_params, final Object [] wizard_text_params){
		
		// Example: tag "export" reads "export.title", "export.message", "export.description",
		// "export.wiz_text" and "export.wiz_text_height".
		setTitle(TextFactory.getText(page_tag+".title",title_params));
		restoreMessage(page_tag,msg_params);
		setDescription(TextFactory.getText(page_tag+".description",desc_params));
		setWizardText(TextFactory.getText(page_tag+".wiz_text", wizard_text_params));
		final String hint_text = TextFactory.getText(page_tag + ".wiz_text_height");
		// A non-numeric height value is only logged, and the current height stays.
		try{
			suggestTextHeight(Integer.parseInt(hint_text));
		}catch(final NumberFormatException nfe){
			Debug.log.out("Height suggestion for page " + getName()+" invalid: "+ hint_text);
		}
	}

	public void configureText(final String page_tag, final Object[] title_params, final Object[] desc_params, final Object[] msg_params, final Object[] form_heading_params, final Object[] wizard_text_params){
		configureText(page_tag,title_params, desc_params,msg_params,wizard_text_params);
		setFormHeading(TextFactory.getText(page_tag+".form_heading",form_heading_params));
	}
	
	public void restoreMessage(final String page_tag, final Object[] msg_params){
		final String key = page_tag+".message";
		// The message key is optional; without it the message is set to null.
		final String message = TextFactory.isTextExists(key) ? TextFactory.getText(key,msg_params) : null;
		setMessage(message);
	}
	
	protected TableWrapData createTextWrapData(final Control text, final int suggested_height){
		
		final TableWrapData wrap_data = new TableWrapData(256, 128);
		wrap_data.heightHint = suggested_height;
		// Caps the text block at 450 pixels wide so long text wraps instead of widening the
		// dialog.
		wrap_data.maxWidth = DEFAULT_DIALOG_TEXT_BLOCK_WIDTH_CONSTRAINT;
		text.setLayoutData(wrap_data);
		return wrap_data;
	}
	
	protected Form createToolkitControl(final Composite parent){
		
		final FormToolkit toolkit = _toolkit_creator.getToolkit();
		
		// Matching the parent's background keeps the form from standing out against the wizard
		// page.
		toolkit.setBackground(parent.getBackground());
		final Form form = toolkit.createForm(parent);
		if(_form_heading != null)
			form.setText(_form_heading);
		
		Composite body = form.getBody();
		body.setLayout(new TableWrapLayout());
		
		final FormText text = toolkit.createFormText(body,false);
		text.setText(_wizard_text,_parse_wizard_tags,_expand_urls);
		_text = text;
		createTextWrapData(_text,_suggested_height);
		return form;
		
	}
	
	public void setFormHeading(final String form_heading){
	
		_form_heading = form_heading;
		// A FormText sits in the form body, whose parent is the Form, as built in
		// createToolkitControl; before that the heading is only stored.
		final Control control = (_text instanceof FormText) ? _text.getParent().getParent() : null;
		if(control instanceof Form)
			((Form)control).setText(form_heading);
	}
	
	protected Control createPlainControl(final Composite parent){
			
		Label text = new Label(parent, SWT.WRAP | SWT.LEFT);
		text.setText(_wizard_text);
		_text = text;
		return _text;
	}
	
	public Control createPrimaryControl(final Composite parent){
		
		// Whether a toolkit creator is present is the only thing that picks the rendering.
		return (_toolkit_creator !=null) ? createToolkitControl(parent) : createPlainControl(parent);
		
	}

	@Override
	public  void createControl(Composite parent){
		
		final Composite container = new Composite(parent,SWT.NULL);
		// A one-column grid, so subclasses can add rows under the primary control.
		container.setLayout(new GridLayout(1,false));
		final Control primary_control = createPrimaryControl(container);
		primary_control.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		setControl(container);
	}
	
	public void dispose (){
		
		// Clearing _text stops later setters from touching the disposed widget.
		_text =null;
		super.dispose();
	}
	
}

/*
 * Prompts the user for HTTP credentials in a modal dialog. LISTENER is the entry point: from any
 * calling thread it opens the dialog synchronously on the workbench display thread and returns the
 * chosen identity, or null when the dialog is cancelled. The OK button stays disabled until the
 * identity editor holds an identity that the authentication scheme accepts. When earlier
 * credentials were rejected, a red notice is shown and the old identity is prefilled with its
 * password cleared. DialogContext carries the inputs of one prompt, and a non-empty server message
 * appears in an expandable details section.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractiveCredentialsPrompt;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.events.ExpansionLayoutAdapter;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class AuthenticationRequiredDialog extends WpiTitleAreaDialog{
    public final static InteractiveCredentialsPrompt LISTENER = new InteractiveCredentialsPrompt(){
        // Returns null when no workbench is available.
        public Thread getUiThread() {
            IWorkbench workbench = PlatformUI.getWorkbench();
            if(workbench==null)
        	return null;
	    return workbench.getDisplay().getThread();
        }
        public FixedIdentity getCredentials(HttpAuthenticationScheme validator,String message){
            return promptForCredentials(new DialogContext(false,null,validator,message));
        }
        public FixedIdentity replaceRejectedCredentials(FixedIdentity oldCredentials,HttpAuthenticationScheme validator,String message){
            return promptForCredentials(new DialogContext(true,oldCredentials,validator,message));
        }
        
        // syncExec blocks the caller until the dialog closes, and the AtomicReference carries the
        // identity back across threads; it stays null on cancel because _identity is set only in
        // okPressed.
        private FixedIdentity promptForCredentials(final DialogContext context){
            final AtomicReference<FixedIdentity> result = new AtomicReference<>();
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable(){
        	public void run() {
        	    AuthenticationRequiredDialog dialog = new AuthenticationRequiredDialog(ActiveWindowShellProvider.INSTANCE.getShell(),context);
        	    dialog.setBlockOnOpen(true);
        	    dialog.open();
        	    result.set(dialog.getSelectedIdentity());
        	}
    	    });
            return result.get();
        }
    };
    /**
     * Created in createDialogAreaControl; okPressed and both listeners read it, so it must exist
     * before any of them runs.
     */
    FixedIdentityEditor _editor;
    final DialogContext _context;
    
    /**
     * Stays null unless okPressed accepts a validated identity.
     */
    private FixedIdentity _identity;
    AuthenticationRequiredDialog(Shell parentShell,DialogContext context) {
        super(parentShell);
        Assert.isNotNull(context);
        _context = context;
    }

    /**
     * OK starts disabled; only the modify listener below can enable it.
     */
    protected void setInitialButtonState(){
        setOkEnabled(false);
    }

    protected Control createDialogAreaControl(Composite parent){
        Composite roots = new Composite(parent,SWT.NONE); 

        roots.setLayout(new TableWrapLayout());
        // Set when the prompt came from replaceRejectedCredentials.
        if(_context._rejected){
            Label label = new Label(roots,SWT.NONE);
            label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_RED));
            label.setText(TextFactory.getText("AuthenticationRequiredDialog.rejected"));
            label.setLayoutData(new TableWrapData(128));
        }
        
        _editor = new FixedIdentityEditor(roots,TextFactory.getText("Authentication_Credentials"));
        // The rejected identity is prefilled, but its password is cleared so the user must enter
        // it again.
        _editor.setIdentity(_context._oldcredentials);
        if(_context._oldcredentials!=null)
            _editor.clearPassword();
        
        _editor.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent e) {
               FixedIdentity credentials = _editor.getIdentity();
               // Checked again on every edit, so OK is enabled only while the identity is non-null
               // and the scheme validates it.
               setOkEnabled(credentials!=null && _context._validator.validateIdentity(credentials));
            }
        });
        _editor.addSelectionListener(new SelectionAdapter(){
            // Default selection in the editor, such as pressing Enter, goes through okPressed,
            // which repeats the validation.
            public void widgetDefaultSelected(SelectionEvent e){
                okPressed();
            }
           
        });
        _editor.getControl().setLayoutData(new TableWrapData(256));
        // An empty message was already turned into null by DialogContext, so the details section
        // appears only for real text.
        if(_context._message!=null){
            Section section = new Section(roots,Section.EXPANDED|Section.TWISTIE);
 
            section.setText(TextFactory.getText("Details"));
           Text details = new Text(section,SWT.BORDER|SWT.WRAP|SWT.READ_ONLY);
           details.setText(_context._message);

           section.setClient(details);
           section.addExpansionListener(new ExpansionLayoutAdapter(roots));
           section.setLayoutData(new TableWrapData(TableWrapData.FILL,TableWrapData.FILL_GRAB));
        }
        
        return roots;
    }

    /**
     * An invalid or missing identity leaves the dialog open without any feedback, so the result
     * cannot be set to credentials the scheme rejects.
     */
    protected void okPressed() {
        FixedIdentity identity = _editor.getIdentity();
        if(identity==null || !_context._validator.validateIdentity(identity))
            return; 
        _identity = identity;
        super.okPressed();
    }
    public FixedIdentity getSelectedIdentity(){
        return _identity;
    }
    private static class DialogContext{
        public final boolean _rejected;
        public final FixedIdentity _oldcredentials;
        public final HttpAuthenticationScheme _validator;
        public final String _message;
        public DialogContext(boolean reject,FixedIdentity old,HttpAuthenticationScheme auth,String message) {
            _rejected=reject;
            _oldcredentials = old;
            // A null scheme falls back to Basic, so _validator is never null; an empty message
            // becomes null.
            _validator = (auth==null?HttpAuthenticationScheme.Basic:auth);
            _message = ("".equals(message) ? null : message);
        }
    };
}

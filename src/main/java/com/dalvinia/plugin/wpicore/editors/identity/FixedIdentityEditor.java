/*
 * Builds an SWT form of three labelled text fields (username, domain, password) inside either a
 * plain composite or a titled group, and converts between their contents and a FixedIdentity.
 * setIdentity fills the fields from a FixedIdentity and makes them editable, while showReadOnly
 * fills them from an Identity's data sources and locks them. getIdentity and clearPassword throw
 * while the form is locked. The workstation is never shown in a field, but _last_workstation
 * carries it from setIdentity into the identity that getIdentity builds.
 */
package com.dalvinia.plugin.wpicore.editors.identity;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.events.TextSelector;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FixedIdentityEditor {
    /**
     * A null group_name gives an untitled composite; any other value gives a group showing that
     * title. Each label is created before its field, so in the two-column grid every label lands
     * in the first column and its field in the second.
     */
    public FixedIdentityEditor(final Composite parent, final String group_name) {
        if (group_name == null) {
            this._control = new Composite(parent, SWT.NONE);
        } else {
            final Group group = new Group(parent, SWT.NONE);
            group.setText(group_name);
            this._control = group;
        }
        this._control.setLayout(new GridLayout(2, false));
        this._username = createPrompt("Username", SWT.NONE);
        this._domain = createPrompt("Domain", SWT.NONE);
        // SWT.PASSWORD makes this field mask its characters.
        this._password = createPrompt("Password", SWT.PASSWORD);
    }

    public Control getControl() {
        return this._control;
    }

    public void setEnabled(final boolean enabled) {
        SwtUtils.setEnabledRecursive(this._control, enabled);
    }

    private Label createLabel(final String key) {
        final Label label = new Label(this._control, SWT.NONE);
        label.setText(TextFactory.getText(key));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        return label;
    }

    private Text createTextEntry(final int style) {
        final Text field = new Text(this._control, SWT.BORDER | style);
        // Only the field column grabs spare horizontal space, so fields widen with the form while
        // labels keep their natural width.
        field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return field;
    }

    /**
     * The label is made first so the pair fills one grid row; only the text field is returned, and
     * the label stays owned by its parent.
     */
    private Text createPrompt(final String name, final int style) {
        createLabel(name);
        return createTextEntry(style);
    }

    /**
     * Returns null only when all three fields are empty: the OR of non-negative lengths is zero
     * only if each length is zero. For example, lengths 0, 0 and 3 give 3, so an identity with an
     * empty username and domain is still built.
     */
    public FixedIdentity getIdentity() {
        checkNotReadOnly();
        final String username = this._username.getText();
        final String domain = this._domain.getText();
        final String password = this._password.getText();
        if ((username.length() | domain.length() | password.length()) == 0) {
            return null;
        }
        // The FixedIdentity constructor takes the password before the domain.
        return new FixedIdentity(username, password, domain, this._last_workstation);
    }

    private void checkNotReadOnly() {
        if (this._read_only) {
            throw new IllegalStateException("read-only");
        }
    }

    /**
     * Resets the text and the workstation but leaves the read-only state unchanged.
     */
    public void clear() {
        this._username.setText("");
        this._domain.setText("");
        this._password.setText("");
        this._last_workstation = null;
    }

    /**
     * Each field shows its source's toString text, or stays empty when that source is null. The
     * stored workstation is dropped, and the form is locked afterwards.
     */
    public void showReadOnly(final Identity ident) {
        if (ident != null) {
            setField(this._username, ident.getUsernameSource());
            setField(this._domain, ident.getDomainSource());
            setField(this._password, ident.getPasswordSource());
            this._last_workstation = null;
        } else {
            clear();
        }
        setReadOnly(true);
    }

    /**
     * A null identity clears the form. In both cases the form is unlocked, so getIdentity can be
     * called afterwards.
     */
    public void setIdentity(final FixedIdentity new_ident) {
        if (new_ident != null) {
            setField(this._username, new_ident.getUsername());
            setField(this._domain, new_ident.getDomain());
            setField(this._password, new_ident.getPassword());
            this._last_workstation = new_ident.getWorkstation();
        } else {
            clear();
        }
        setReadOnly(false);
    }

    /**
     * Only the password field is emptied; throws IllegalStateException while the form is
     * read-only.
     */
    public void clearPassword() {
        checkNotReadOnly();
        this._password.setText("");
    }

    private void setField(final Text field, final DataSource ds) {
        String text = "";
        if (ds != null) {
            text = ds.toString();
        }
        setField(field, text);
    }

    private void setField(final Text field, String text) {
        // A null value is shown as an empty field.
        if (text == null) {
            text = "";
        }
        TextSelector.detachFrom(field);
        field.setText(text);
        TextSelector.attachTo(field);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it toggles whether all three fields are
     * editable and records the flag that checkNotReadOnly reads.
     */
    private void setReadOnly(final boolean read_only) {
        if (read_only == this._read_only) {
            return;
        }
        this._username.setEditable(!read_only);
        this._password.setEditable(!read_only);
        this._domain.setEditable(!read_only);
        this._read_only = read_only;
    }

    /**
     * The same listener is registered on each of the three fields, so it fires for whichever field
     * raised the event.
     */
    public void addSelectionListener(final SelectionListener listener) {
        this._username.addSelectionListener(listener);
        this._password.addSelectionListener(listener);
        this._domain.addSelectionListener(listener);
    }

    public void addModifyListener(final ModifyListener listener) {
        this._username.addModifyListener(listener);
        this._password.addModifyListener(listener);
        this._domain.addModifyListener(listener);
    }

    public void removeModifyListener(final ModifyListener listener) {
        this._username.removeModifyListener(listener);
        this._password.removeModifyListener(listener);
        this._domain.removeModifyListener(listener);
    }

    /**
     * Starts false, so a new editor is editable and getIdentity works at once.
     */
    private boolean _read_only = false;
    private final Text _username;
    private final Text _domain;
    private final Text _password;
    /**
     * Set only by setIdentity and passed through getIdentity unchanged; clear and showReadOnly
     * reset it to null.
     */
    private String _last_workstation = null;
    private final Composite _control;
}

package com.dalvinia.plugin.wpicore.welcome;

import com.aldelix.util.TextFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Stores information about the Welcome editor.
 */
public class WPWelcomeInput implements IEditorInput, IPersistableElement {

    private IMemento _memento;
    private String id;


    public static final String MEMENTO_KEY = "WPWelcomeInput.MEMENTO"; 

    
    public WPWelcomeInput() {
    }

    public WPWelcomeInput(IMemento memento) {
        _memento = memento;
    	id = _memento.getString(MEMENTO_KEY);
    }

    /**
     * Override required by the interface
     */
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    /**
     * Provide the tool tip text for the editor
     *
     * @return The tool tip text.
     */
    public String getToolTipText() {
        return TextFactory.getText("WPWelcomeInput.tiptext");
    }

    /**
     * Real adapters are not supported.
     *
     * @param adapter The object class to which this will adapt.
     * @return null
     */
    public Object getAdapter(Class adapter) {
        return null;
    }

    /**
     * The id restored from the memento, if any.
     *
     * @return The id, or null if this input was not restored from a memento
     */
    public String getId() {
        return id;
    }

    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) << 2;
    }

    /**
     * Always return false for exists.
     *
     * @return false
     */
    public boolean exists() {
        return false;
    }

    /**
     * Provide the title that shows up in the editor window title.
     *
     * @return The localized editor name
     */
    public String getName() {
        return TextFactory.getText("WPWelcomeInput.name");
    }

    /**
     * Required by the interface, the object itself implements the
     * IPersistableElement interface
     *
     * @return this
     */
    public IPersistableElement getPersistable() {
        return this;
    }

    /**
     * Override required by IPersistableElement
     *
     * @return The factory id.
     */
    public String getFactoryId() {
        return "com.dalvinia.plugin.wpicore.welcome.WPWelcomeInputFactory";
    }

    /**
     * Override required by IPersistableElement to save editor state
     *
     * @param memento Memento in which to save the state (the id string)
     */
    public void saveState(IMemento memento) {
        memento.putString(MEMENTO_KEY, getId());
    }

}

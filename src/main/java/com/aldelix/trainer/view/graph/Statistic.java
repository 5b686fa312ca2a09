/*
 * Describes one plotted series drawn from a TimedDataSource: its display name, color and color
 * name, line width, scale and an optional description. Every setter except setDescription stores
 * the new value first and then synchronously tells each registered iElementListener, through an
 * ElementEvent that carries the property's name. Equality compares the data source by reference
 * and the other properties by value. hashCode mirrors this by hashing the source's identity, so
 * equal statistics always hash alike.
 */
package com.aldelix.trainer.view.graph;

import com.aldelix.model.ElementEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.trainer.model.TimedDataSource;
import com.aldelix.util.Debug;

import java.awt.Color;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Statistic implements Serializable, iElement {
    public Statistic(TimedDataSource tds,
                     String strName,
                     String strColorName,
                     Color  c,
                     int width,
                     float fScale)
    {
        _tds = tds;
        _strName = strName;
        _strColorName = strColorName;
        _color = c;
        _fScale = fScale;
        _iWidth = width;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        //
        // make sure they're the same class
        //
        String strMyName = getClass().getName();
        String strStatName = obj.getClass().getName();
        // Comparing runtime class names means an instance of a subclass never equals a plain
        // Statistic, even when every field matches.
        if (strMyName.compareTo(strStatName) != 0) {
            return false;
        }

        Statistic stat = (Statistic)obj;
        // The source is compared by reference rather than with equals, which is why hashCode uses
        // the identity hash of the source.
        if (_tds != stat._tds) {
            return false;
        }
        // The reference check first lets two nulls, or the same string, pass at once. A null
        // against a non-null fails here, before compareTo could throw.
        if (_strName != stat._strName) {
            if (_strName == null || stat._strName == null) {
                return false;
            }
            if (_strName.compareTo(stat._strName) != 0) {
                return false;
            }
        }
        if (_strColorName != stat._strColorName) {
            if (_strColorName == null || stat._strColorName == null) {
                return false;
            }
            if (_strColorName.compareTo(stat._strColorName) != 0) {
                return false;
            }
        }
        if (_color != stat._color) {
            if (_color == null || stat._color == null) {
                return false;
            }
            if (!_color.equals(stat._color)) {
                return false;
            }
        }
        if (_fScale != stat._fScale) {
            return false;
        }
        if (_iWidth != stat._iWidth) {
            return false;
        }

        // This goes through getDescription, so an unset description counts as the source's test
        // name. A statistic with no description therefore equals one whose description is exactly
        // that name, if all other fields match.
        if (!getDescription().equals(stat.getDescription())) {
            return false;
        }

        return true;
    }

    
    /**
     * Scale and description are left out of the hash. Equal objects still hash alike; unequal ones
     * that differ only in those fields just land in the same bucket.
     */
    @Override
    public int hashCode() {
        // The identity hash, not the source's own hashCode, keeps this consistent with the
        // reference comparison in equals.
        int result = System.identityHashCode(_tds);
        result = 31 * result + (_strName == null ? 0 : _strName.hashCode());
        result = 31 * result + (_strColorName == null ? 0 : _strColorName.hashCode());
        result = 31 * result + (_color == null ? 0 : _color.hashCode());
        result = 31 * result + _iWidth;
        return result;
    }
    
    public String getTestName() {
        return _tds.getName();
    }

    public String getName() {
        return _strName;
    }

    public void setName(String name) {
        _strName = name;
        // The property name "name" lets a listener tell which field changed, and the field already
        // holds the new value when listeners run.
        ElementEvent event = new ElementEvent(this,
                                              0,
                                              "name");
        notifyListeners(event);
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
        ElementEvent event = new ElementEvent(this,
                                              0,
                                              "color");
        notifyListeners(event);
    }

    protected TimedDataSource getSource() {
        return _tds;
    }

    public int getWidth() {
        return _iWidth;
    }

    public void setWidth(int width) {
        _iWidth = width;
        ElementEvent event = new ElementEvent(this,
                                              0,
                                              "width");
        notifyListeners(event);

    }

    //-- iElement overrides
    //--------------------------
    @Override
    public void addElementListener(iElementListener listener) {
        // Listeners are kept in registration order and duplicates are not filtered, so adding one
        // listener twice delivers each event twice. removeElement drops only the first occurrence.
        _vecListeners.addElement(listener);
    }

    @Override
    public void removeElementListener(iElementListener listener) {
        _vecListeners.removeElement(listener);
    }

    private void notifyListeners(ElementEvent event) {
        // Listeners are called one after another on the caller's thread, before the setter
        // returns.
        Enumeration elements = _vecListeners.elements();
        while (elements.hasMoreElements()) {
            iElementListener listener = (iElementListener)elements.nextElement();
            listener.elementEventOccurred(event);
        }
    }


    public float getScale() {
        return _fScale;
    }

    public void setScale(float scale) {
        _fScale = scale;
        ElementEvent event = new ElementEvent(this,
                                              0,
                                              "scale");
        notifyListeners(event);
    }

    public String getColorName() {
        return _strColorName;
    }

    public void setColorName(String colorName) {
        _strColorName = colorName;
        ElementEvent event = new ElementEvent(this,
                                              0,
                                              "colorname");
        notifyListeners(event);
    }

    /**
     * The fallback is worked out on each call rather than stored, so setting the description back
     * to null restores the test name.
     */
    public String getDescription() {
        if (_description == null) {
            return getTestName();
        }
        return _description;
    }

    /**
     * Unlike the other setters, this raises no event, so listeners are not told when the
     * description changes.
     */
    public void setDescription(String description) {
        _description = description;
    }

    private float _fScale = -1f;

    //
    // if not set, we will default to the name of the test
    // in getDescription()
    //
    private String _description;

    private TimedDataSource _tds;

    private String _strName;

    private String _strColorName;

    private Color _color;

    private int _iWidth = 1;

    /**
     * The field is not transient, so serializing a Statistic also serializes its listeners, and
     * they must then be Serializable themselves.
     */
    private Vector _vecListeners = new Vector();

    static final long serialVersionUID = 6986667713089857873L;

}

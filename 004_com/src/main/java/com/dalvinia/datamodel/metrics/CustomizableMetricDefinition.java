package com.dalvinia.datamodel.metrics;

import com.aldelix.util.iNamed;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;

/**
 * Identity is the id alone, because equals and hashCode use only _serial_id. Changing the name,
 * color or renderer never affects equality. The id must not be null.
 */
public class CustomizableMetricDefinition extends MetricDefinition implements Cloneable, iNamed {
    public CustomizableMetricDefinition(String id) {
        _serial_id = id;
    }

    synchronized public Color getDefaultColor() {
        // The default is computed on first read and cached. Setting null causes it to be
        // recomputed on the next read.
        if( _color == null ) {
            // It is not manually set, so find the default color.
            setDefaultColor( findDefaultColor() );
        }

        return _color;
    }

    protected Color findDefaultColor() {
        // Derived from the id's hash, so the same id always maps to the same color.
        return WpiChartFactory.getDefaultColor( Math.abs( _serial_id.hashCode() ) );
    }

    synchronized public void setDefaultColor(Color c) {
        // Allow it to be set programmatically or manually.  Once set, it sticks.
        _color = c;
    }

    /**
     * Description is intended for use as a tool tip.
     * @return The description of this metric.
     */
    synchronized public String getDescription() {
        // Cached like the color. The default is an empty string, so after the first read the value
        // is non-null unless null is set explicitly.
        if(_description == null ) {
            setDescription( findDefaultDescription() );
        }

        return _description;
    }

    protected String findDefaultDescription() {
        return "";
    }

    synchronized public void setDescription(String description) {
        // Allow it to be set programmatically or manually.  Once set, it sticks.
        _description = description;
    }

    synchronized public boolean isNumeric() {
        return _numeric;
    }
    
    synchronized public void setNumeric(boolean numeric) {
        _numeric = numeric;
    }

    public String getId() {
        return _serial_id;
    }

    @Override
    public MetricMerger getParallelMerger() {
        // Custom metrics supply neither merger, so both methods return null.
        return null;
    }

    @Override
    public MetricMerger getSerialMerger() {
        return null;
    }

    synchronized public String getName() {
        // The name defaults to the id itself.
        if(_name == null ) {
            setName( findDefaultName() );
        }

        return _name;
    }

    protected String findDefaultName() {
        return _serial_id;  // No translation available.
    }

    synchronized public void setName(String name) {
        // Allow it to be set programmatically or manually.  Once set, it sticks.
        _name = name;
    }

    @Override
    synchronized public MetricRenderer getRenderer() {
        // An unset renderer reads as DEFAULT but stays null internally, so suggestRenderer can
        // still take effect.
        return _renderer == null ? MetricRenderer.DEFAULT : _renderer;
    }

    synchronized public void setRenderer( MetricRenderer renderer ) {
        _renderer = renderer;
    }

    synchronized public void suggestRenderer(MetricRenderer renderer ) {
        // A suggestion fills only an unset renderer. setRenderer always replaces it.
        if( _renderer == null ) {
            _renderer = renderer;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CustomizableMetricDefinition && _serial_id.equals(((CustomizableMetricDefinition) o)._serial_id)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return _serial_id.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    protected final String _serial_id;
    /**
     * Flag indicating whether this value should be interpreted as numeric.
     */
    private boolean _numeric = true;
    /**
     * Optional.  The default color for plotting this metric in a chart (not null = set, null=use custom color algorithm).
     */
    private Color _color = null;
    /**
     * Optional. A user friendly name.
     */
    private String _name = null;
    /**
     * Optional. A user friendly description.
     */
    private String _description = null;
    /**
     * Optional.  An overriding explicitly set metric renderer.
     */
    private MetricRenderer _renderer = null;
   /**
    * The serial version ID required by Serializable.
    */
   private static final long serialVersionUID = -3103822267582462711L;
}

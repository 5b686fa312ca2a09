/*
 * Base for counter descriptors whose identity is their metric definition. The defaults report no
 * HTTP key and no Windows paths, and equality and hashing use only the definition.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.Collections;
import java.util.List;

public abstract class BaseCounterDescriptor implements CounterDescriptor {

    public BaseCounterDescriptor(MetricDefinition md) {
        if (md == null) throw new NullPointerException();
        _definition = md;
    }

    public String getHttpKey() { return null; }
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
        return Collections.emptyList();
    }

    public MetricDefinition getMetricDefinition() { return _definition; }

    public String toString() {
        return _definition.toString();
    }

    public final int hashCode() {
        // Final, so subclasses cannot make it disagree with equals. Mixing in the interface's hash
        // keeps the value distinct from the definition's own hash.
        return _definition.hashCode() ^ CounterDescriptor.class.hashCode();
    }

    public boolean equals(Object o){
        if (o == this) {
            return true;
        }
        // Accepts any CounterDescriptor, not only subclasses, so descriptors of different classes
        // with equal definitions compare equal.
        if (!(o instanceof CounterDescriptor)) {
            return false;
        }
        return  _definition.equals(((CounterDescriptor)o).getMetricDefinition());
    }

    protected final MetricDefinition _definition;
    private static final long serialVersionUID = 4479693641350366079L;
}

package com.dalvinia.swt;

/**
 * Gives the tooltip a TooltipController shows for a cell of a table or tree.
 */
public interface TooltipProvider {

    /** The tooltip for the item's column, or null for the widget's own tooltip. */
    String findTooltip(Object item, int column);
}

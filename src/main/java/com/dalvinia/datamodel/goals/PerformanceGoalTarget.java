package com.dalvinia.datamodel.goals;

/**
 * An item of a testcase (such as a page) that performance goals are set for and evaluated against.
 */
public interface PerformanceGoalTarget
{
}

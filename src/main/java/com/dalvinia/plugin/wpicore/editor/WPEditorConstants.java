/*
 * Holds the string ids for the editor's handlers, wizards and comparison setting, its standalone
 * context id, and three Integer codes for whether the percentage display is shown.
 */
package com.dalvinia.plugin.wpicore.editor;

public class WPEditorConstants {

	//Constants for handler and respective command ids
	public static final String SORT_HANDLER = "sortAction";
	public static final String COMPARE_HANDLER = "compareAction"; 
	public static final String EXPAND_HANDLER = "expandAction"; 
	public static final String COLLAPSE_HANDLER = "collapseAction"; 
	public static final String DIFF_HANDLER = "com.dalvinia.plugin.wpicore.editor.actions.WPEditorDifference";
	public static final String REPORT_HANDLER = "com.dalvinia.plugin.wpicore.editors.reports.testcase.OpenTestcaseReportAction"; 	
	public static final String TESTCASE_HANDLER = "testcaseAction"; 
	public static final String CONFIG_WIZARD = "configWizard";
	public static final String AUTH_WIZARD = "authentication";
	public static final String ASM_WIZARD = "asmWizard";
	public static final String VALIDATOR_WIZARD = "validatorWizard";
	public static final String GLOBAL_COMPARISON = "global_comparison_setting";
	
	/**
	 * Percentage codes: 0 means no choice recorded, 1 shown, 2 hidden; WPEditorInput starts at 0,
	 * saves its code in the memento and falls back to 0 when none was saved.
	 */
	public static final Integer PERC_DEFAULT = new Integer(0);
	public static final Integer PERC_ON = new Integer(1);
	public static final Integer PERC_OFF = new Integer(2);
  
  public static final String WPEDITOR_STANDALONE_CONTEXT = "com.dalvinia.plugin.wpicore.context.editor.standalone";
}

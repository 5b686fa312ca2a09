package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.dalvinia.report.NoopReportResult;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.builder.GuiPassthroughAction;


/**
 * An action a report page asks the report editor to carry out, such as opening a help page.
 */
public abstract class GuiReportAction
{
    /**
     * @throws IllegalArgumentException for a command the editor doesn't know
     */
    public static GuiReportAction createAction(GuiPassthroughAction action)
    {
        if (GuiPassthroughAction.COMMAND_HELP.equals(action.getCommand()))
            return new HelpAction(action.getParam());
        throw new IllegalArgumentException("Unknown report action: " + action.getCommand());
    }

    /**
     * Carries out the action in the panel showing the report.
     * 
     * @return the answer the report page receives
     */
    public abstract ReportDispatchResult execute(ReportEditorPanel panel);

    /** Opens the help page of a context. */
    static class HelpAction extends GuiReportAction
    {
        HelpAction(String context)
        {
            _context = context;
        }

        public ReportDispatchResult execute(ReportEditorPanel panel)
        {
            panel.helpRequested(_context);
            return new NoopReportResult(GuiPassthroughAction.COMMAND_HELP, "text/html", new byte[0]);
        }

        private final String _context;
    }
}

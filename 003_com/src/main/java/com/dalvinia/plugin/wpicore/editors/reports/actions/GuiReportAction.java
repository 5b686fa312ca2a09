package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.builder.GuiPassthroughAction;

import java.io.OutputStream;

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
            return new NoContent(GuiPassthroughAction.COMMAND_HELP);
        }

        private final String _context;
    }

    /** The empty page answering an action that shows its outcome in the editor itself. */
    static class NoContent extends ReportDispatchResult
    {
        NoContent(String name)
        {
            _name = name;
        }

        public String getName()
        {
            return _name;
        }

        public String getMimeType()
        {
            return "text/html";
        }

        public void writeContent(OutputStream out)
        {
            // the action has no page to show
        }

        private final String _name;
    }
}

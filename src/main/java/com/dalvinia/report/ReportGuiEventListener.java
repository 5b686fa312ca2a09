package com.dalvinia.report;

import com.dalvinia.report.builder.GuiPassthroughAction;

/**
 * The user interface that shows a report: it handles the actions that the report's pages pass
 * through and the errors raised while a report is generated.
 */
public interface ReportGuiEventListener
{
    /**
     * @return true if the error was handled (e.g. shown to the user).
     */
    boolean reportGenerationError(Report2 report, Throwable error);

    ReportDispatchResult handleGuiAction(GuiPassthroughAction action);
}

/*
 * Builds DetailedError reports for the user from runtime problems: replay and load-test errors,
 * preflight exceptions, repository failures and out-of-memory conditions. Each public static
 * method tests its input against a fixed series of instanceof checks. The first match fills a
 * DetailedError from localized TextFactory strings plus text taken from the error itself. An
 * unmatched input yields null, so the caller can fall back to a plain report. The domain-ownership
 * cases also attach a help file and, through addPermlinkAction, a link action whose URL comes from
 * SystemProperties.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is responsible for creating the right error for different
 * conditions that might occur at runtime.  DetailedErrors are more
 * thorough than standard errors, in that they not only supply description
 * and detail to the user, but also offer solutions and relevant help.
 *
 *
 */
public class DetailedErrorFactory
{
    /**
     * Returns a detailed error to be shown to the user in the advanced report.
     * If the input error type is not handled via a detailed error, then null
     * is returned instead.
     *
     * @param error         the error for which to generate a report
     * @return detailedError
     */
    public static DetailedError createDetailedReplayError(com.aldelix.util.Error error)
    {
        // Checks run in order and the first match returns, so an error that is an instance of
        // several handled types gets the report of the earliest check.
        if (error instanceof VUOutOfDataError)
        {
            VUOutOfDataError ood_error = (VUOutOfDataError)error;
            // The out-of-data report uses the error's getDescription() as its description text,
            // while the other branches here use toString(); the first argument is left empty,
            // unlike the access-denied reports, which fill it from the stad.title text.
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.ood.short"),
                ood_error.getDescription(),
                TextFactory.getText("DetailedErrorFactory.ood.detailed"),
                new String[] { TextFactory.getText("DetailedErrorFactory.ood.solution1"),
                               TextFactory.getText("DetailedErrorFactory.ood.solution2") });
        }

        if (error instanceof SoftwareError)
        {
            SoftwareError se_error = (SoftwareError)error;
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.se.short"),
                se_error.toString(),
                TextFactory.getText("DetailedErrorFactory.se.detailed"),
                new String[] { TextFactory.getText("DetailedErrorFactory.se.solution1"),
                               TextFactory.getText("DetailedErrorFactory.se.solution2") });
        }

        if (error instanceof ValidationError)
        {
            ValidationError val_error = (ValidationError)error;
            // Validation and extraction errors share the same four valex solution texts and differ
            // only in their short, description and detailed texts.
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.val.short"),
                val_error.toString(),
                TextFactory.getText("DetailedErrorFactory.val.detailed"),
                new String[] { TextFactory.getText("DetailedErrorFactory.valex.solution1"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution2"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution3"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution4") });
        }

        if (error instanceof ExtractionError)
        {
            ExtractionError ext_error = (ExtractionError)error;
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.ext.short"),
                ext_error.toString(),
                TextFactory.getText("DetailedErrorFactory.ext.detailed"),
                new String[] { TextFactory.getText("DetailedErrorFactory.valex.solution1"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution2"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution3"),
                               TextFactory.getText("DetailedErrorFactory.valex.solution4") });
        }
        // Any other error type reaches this point, and so does a null error, because instanceof is
        // false for null.
        return null;
    }

    /**
     * Returns common solutions for different problems occurring in Workstation, based on
     * the given exception.
     *
     * @param e_cause
     * @return a descriptive list of Strings detailing possible solutions.
     */
    public static String[] getCommonSolutions(Throwable e_cause)
    {
        // Only an OutOfMemoryError gets a solution list, with a single entry; any other throwable,
        // or null, returns null rather than an empty array, so callers must check for null.
        if (e_cause instanceof OutOfMemoryError)
            return new String[] { TextFactory.getText("DetailedErrorFactory.nomem.solution1") };
        else
            return null;
    }

    /**
     * Returns a detailed error to be shown to the user in the advanced report.
     * If the input error type is not handled via a detailed error, then null
     * is returned instead.
     *
     * @param error         the error for which to generate a report
     * @return detailedError
     */
    public static DetailedError createDetailedLoadtestError(com.aldelix.util.Error error)
    {
        if (error instanceof VUOutOfDataError)
        {
            VUOutOfDataError ood_error = (VUOutOfDataError)error;
            // Same out-of-data handling as the replay variant, but with the load-test short and
            // detailed texts.
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.ood.short.loadtest"),
                ood_error.getDescription(),
                TextFactory.getText("DetailedErrorFactory.ood.detailed.loadtest"),
                new String[] { TextFactory.getText("DetailedErrorFactory.ood.solution1"),
                               TextFactory.getText("DetailedErrorFactory.ood.solution2") });
        }

        // This case is tested before SoftwareError, so an error matching both would get the
        // access-denied report with its help file and link.
        if (error instanceof ServerTestAccessDeniedError)
        {
            ServerTestAccessDeniedError stad_error = (ServerTestAccessDeniedError)error;
            // The error's short description goes into both the long text and the third solution,
            // and its long description goes into the detailed text.
            DetailedError detailed_error = new DetailedError(
                TextFactory.getText("DetailedErrorFactory.stad.title"),
                TextFactory.getText("DetailedErrorFactory.stad.short.loadtest"),
                TextFactory.getText("DetailedErrorFactory.stad.long.loadtest", stad_error.getDescription()),
                TextFactory.getText("DetailedErrorFactory.stad.detailed",stad_error.getLongDescription()),
                new String[] { TextFactory.getText("DetailedErrorFactory.stad.solution1"),
                               TextFactory.getText("DetailedErrorFactory.stad.solution2"),
                               TextFactory.getText("DetailedErrorFactory.stad.solution3", stad_error.getDescription()) });
            detailed_error.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
            // If the configured permlink is not a valid URL, the action is left out and the report
            // is still returned.
            addPermlinkAction(
                "DetailedErrorFactory.stad.action1",PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION,detailed_error);

            return detailed_error;
        }

        if (error instanceof SoftwareError)
        {
            SoftwareError se_error = (SoftwareError)error;
            return new DetailedError(
                "",
                TextFactory.getText("DetailedErrorFactory.se.short.loadtest"),
                se_error.toString(),
                TextFactory.getText("DetailedErrorFactory.se.detailed"),
                new String[] { TextFactory.getText("DetailedErrorFactory.se.solution1"),
                               TextFactory.getText("DetailedErrorFactory.se.solution2") });
        }

        // Unlike the replay variant, validation and extraction errors are not handled here and
        // give null.
        return null;
    }

    /**
     * We are given an exception that occurs while "preflighting" a replay.
     * We create a detailed error to report this exception.
     * If the exception is something we do not handle specially, we return null.
     *
     * @param e
     * @return detailedError
     */
    public static DetailedError createDetailedTestPreflightError(Throwable e)
    {
        // A validation failure is unwrapped through its cause, recursively, so a failure wrapping
        // a ServerAccessDeniedException yields the access-denied report; if the cause gives null,
        // the failure itself is tried against the checks below.
        if (e instanceof ReplayValidationFailure)
        {
            Throwable cause = e.getCause();
            if (cause != null)
            {
                DetailedError detailed_error = createDetailedTestPreflightError(cause);
                if (detailed_error != null)
                    return detailed_error;
            }
        }

        if (e instanceof ServerAccessDeniedException)
        {
            ServerAccessDeniedException stad_e = (ServerAccessDeniedException)e;
            // The long text combines the demo limit from PrivilegeManager with the denied host
            // name, and the host name also goes into the third solution.
            DetailedError dee = new DetailedError(
                TextFactory.getText("DetailedErrorFactory.stad.title"),
                TextFactory.getText("DetailedErrorFactory.stad.short.preflight"),
                TextFactory.getText("DetailedErrorFactory.stad.long.preflight", PrivilegeManager.getDemoLimit(), stad_e.getHostName()),
                TextFactory.getText("DetailedErrorFactory.stad.detailed", stad_e.getMessage()),
                new String[] { TextFactory.getText("DetailedErrorFactory.stad.solution1"),
                               TextFactory.getText("DetailedErrorFactory.stad.solution2"),
                               TextFactory.getText("DetailedErrorFactory.stad.solution3", stad_e.getHostName()) });
            dee.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
            addPermlinkAction("DetailedErrorFactory.stad.action1",PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION,dee);
            return dee;
        }

        if (e instanceof PrivilegeDeniedException)
        {
            PrivilegeDeniedException pde = (PrivilegeDeniedException)e;
            // A privilege denial already carries its own DetailedError, which is passed back
            // unchanged.
            return pde.getError();
        }

        if (e instanceof InvalidFilterConfiguration)
        {
            InvalidFilterConfiguration ife = (InvalidFilterConfiguration)e;
            // This report is built with the one-argument constructor and then filled through
            // setters, so the detailed text is set only when an offending filter is known.
            DetailedError detailed_error = new DetailedError(TextFactory.getText("ReplayStatusCheck.filter_failure_description"));
            detailed_error.setLongDescription(ife.getLocalizedMessage());
            if (ife.getOffendingFilter() != null)
            {
                CharSequence filter = ife.getOffendingFilter().getDescription();
                String detailed;
                // When a conflicting filter is also present, the detailed text names both filters;
                // otherwise it reports the offending filter alone as illegal.
                if (ife.getConflictedFilter() != null)
                    detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_conflict",
                                                   filter, ife.getConflictedFilter().getDescription());
                else
                    detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_illegal", filter);
                detailed_error.setDetailedDescription(detailed);
            }
            // The loop reads keys ending in 1 to 3 and stores them at indexes 0 to 2, e.g.
            // filter_failure_solution2 goes to solution_list[1]; changing the array size changes
            // which keys are read.
            String[] solution_list = new String[3];
            for (int i = 1; i <= solution_list.length; i++)
                solution_list[i-1] = TextFactory.getText("ReplayStatusCheck.filter_failure_solution" + i);
            detailed_error.setSolutions(solution_list);
            return detailed_error;
        }

        return null;
    }

    public static DetailedError createDetailedRepositoryError(String repository_url, Exception e)
    {
        // The repository URL is inserted into the detailed text; the other texts and the single
        // solution are fixed.
        DetailedError detailed_error = new DetailedError(
            "",
            TextFactory.getText("DetailedErrorFactory.repo.short"),
            TextFactory.getText("DetailedErrorFactory.repo.description"),
            TextFactory.getText("DetailedErrorFactory.repo.detailed", repository_url),
            new String[] { TextFactory.getText("DetailedErrorFactory.repo.solution1") } );
        return detailed_error;
    }

    private static void addPermlinkAction(String action_name,String target_name, DetailedError detailed_error)
    {
        // Looks up the URL for a named permlink target in SystemProperties and, if it parses, adds
        // an ExternalAction labelled with the localized action text to the given report.
        SystemProperties system_properties = SystemProperties.getInstance();
        String url_string = system_properties.getPermlink(target_name);
        try
        {
            URL url = new URL(url_string);
            detailed_error.addAction(new DetailedError.ExternalAction(TextFactory.getText(action_name),url));
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is logged and not rethrown, so the caller's report simply lacks the
            // action.
            Debug.log.out("DetailedErrorFactory.addPermlinkAction - configured to use permlink for invalid URL",e);
        }
    }

    /* static variables */
    private static final String HELP_FILE_DOMAIN_OWNERSHIP = "Domain_Ownership_Verification.htm";
    /**
     * Permlink target that addPermlinkAction resolves for both domain-ownership reports, which
     * also get the help file named above.
     */
    private static final String PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION = "domain-ownership-verification";
}

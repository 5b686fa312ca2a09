/*
 * Turns errors and throwables from replays, load tests, preflight checks, repositories and cloud
 * launches into DetailedError messages whose title, short, long and detailed text and solution
 * list come from TextFactory keys. The replay, load-test and preflight methods test the argument
 * against a fixed sequence of types, build text for the first match, and otherwise return null, so
 * callers need their own fallback. Access-denied results also get a help file and, through
 * addPermlinkAction, a link action resolved from SystemProperties. The cloud methods only format
 * engine counts, regions or retry details into status messages with an empty solution list.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.Privileges;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.net.MalformedURLException;
import java.net.URL;

public class DetailedErrorFactory
{
    /**
     * Help page attached to both access-denied messages.
     */
    private static final String HELP_FILE_DOMAIN_OWNERSHIP = "Domain_Ownership_Verification.htm";
    /**
     * Name passed to SystemProperties to resolve the full link for the domain ownership action.
     */
    private static final String PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION = "domain-ownership-verification";

    /**
     * Types are tested in order and the first match wins; out-of-data errors use their description
     * as the long text, while the other three use toString. Validation and extraction errors
     * differ in short and detailed text but share the four valex solutions.
     */
    public static DetailedError createDetailedReplayError(com.aldelix.util.Error error)
    {
        if (error instanceof VUOutOfDataError)
        {
            VUOutOfDataError data_error = (VUOutOfDataError) error;

            return new DetailedError("",
                TextFactory.getText("DetailedErrorFactory.ood.short"),
                data_error.getDescription(),
                TextFactory.getText("DetailedErrorFactory.ood.detailed"),
                new String[]{
                    TextFactory.getText("DetailedErrorFactory.ood.solution1"),
                    TextFactory.getText("DetailedErrorFactory.ood.solution2"),
                    TextFactory.getText("DetailedErrorFactory.ood.solution3")});
        }
        else if (error instanceof SoftwareError)
        {
            SoftwareError software_error = (SoftwareError) error;

            return new DetailedError("",
               TextFactory.getText("DetailedErrorFactory.se.short"),
               software_error.toString(),
               TextFactory.getText("DetailedErrorFactory.se.detailed"),
               new String[]{
                   TextFactory.getText("DetailedErrorFactory.se.solution1"),
                   TextFactory.getText("DetailedErrorFactory.se.solution2")});
        }
        else if (error instanceof ValidationError)
        {
            ValidationError validation_error = (ValidationError) error;

            return new DetailedError("",
               TextFactory.getText("DetailedErrorFactory.val.short"),
               validation_error.toString(),
               TextFactory.getText("DetailedErrorFactory.val.detailed"),
               new String[]{
                   TextFactory.getText("DetailedErrorFactory.valex.solution1"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution2"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution3"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution4")});
        }
        else if (error instanceof ExtractionError)
        {
            ExtractionError extraction_error = (ExtractionError) error;

            return new DetailedError("",
               TextFactory.getText("DetailedErrorFactory.ext.short"),
               extraction_error.toString(),
               TextFactory.getText("DetailedErrorFactory.ext.detailed"),
               new String[]{
                   TextFactory.getText("DetailedErrorFactory.valex.solution1"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution2"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution3"),
                   TextFactory.getText("DetailedErrorFactory.valex.solution4")});
        }
        else
        { return null; }
    }

    /**
     * Get a set of common solutions for a given throwable.  This is useful for creating 
     * detailed error messages when you don't have very specific error text mapped.
     */
    public static String[] getCommonSolutions(Throwable error)
    {
        // Only OutOfMemoryError has a mapped solution; any other throwable, including null, yields
        // null.
        if (error instanceof OutOfMemoryError)
        {
            return new String[] {
                TextFactory.getText("DetailedErrorFactory.nomem.solution1")
            };
        }
        else
        { return null; }
    }

    /**
     * Load-test counterpart of createDetailedReplayError, using .loadtest text keys; out-of-data
     * errors here list two solutions instead of three, and access-denied errors get a branch of
     * their own.
     */
    public static DetailedError createDetailedLoadtestError(com.aldelix.util.Error error)
    {
        if (error instanceof VUOutOfDataError)
        {
            VUOutOfDataError data_error = (VUOutOfDataError) error;

            return new DetailedError("",
                TextFactory.getText("DetailedErrorFactory.ood.short.loadtest"),
                data_error.getDescription(),
                TextFactory.getText("DetailedErrorFactory.ood.detailed.loadtest"),
                new String[]{
                    TextFactory.getText("DetailedErrorFactory.ood.solution1"),
                    TextFactory.getText("DetailedErrorFactory.ood.solution2")});
        }
        else if (error instanceof ServerTestAccessDeniedError)
        {
            ServerTestAccessDeniedError host_error = (ServerTestAccessDeniedError) error;

            // The host name is substituted into the long text, the detailed text and the third
            // solution.
            DetailedError de = new DetailedError(
                TextFactory.getText("DetailedErrorFactory.stad.title"),
                TextFactory.getText("DetailedErrorFactory.stad.short.loadtest"),
                TextFactory.getText("DetailedErrorFactory.stad.long.loadtest", new Object[]{ host_error.getHostName() }),
                TextFactory.getText("DetailedErrorFactory.stad.detailed", new Object[]{ host_error.getHostName() }),
                new String[]{
                   TextFactory.getText("DetailedErrorFactory.stad.solution1"),
                   TextFactory.getText("DetailedErrorFactory.stad.solution2"),
                   TextFactory.getText("DetailedErrorFactory.stad.solution3", new Object[]{ host_error.getHostName() })
                });

            // The help file is set first; the link action is added only when the resolved permlink
            // parses as a URL, so the message can come back without an action.
            de.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
            addPermlinkAction("DetailedErrorFactory.stad.action1", 
                              PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, 
                              de);
            return de;
        }
        else if (error instanceof SoftwareError)
        {
            SoftwareError software_error = (SoftwareError) error;

            return new DetailedError("",
               TextFactory.getText("DetailedErrorFactory.se.short.loadtest"),
               software_error.toString(),
               TextFactory.getText("DetailedErrorFactory.se.detailed"),
               new String[]{
                   TextFactory.getText("DetailedErrorFactory.se.solution1"),
                   TextFactory.getText("DetailedErrorFactory.se.solution2")});
        }
        else
        { return null; }
    }

    public static DetailedError createDetailedTestPreflightError(Throwable ex)
    {
        // A ReplayValidationFailure is unwrapped recursively, so nested failures resolve to the
        // message of the innermost cause that maps to one; if the cause is null or maps to
        // nothing, the original exception falls through to the checks below.
        if (ex instanceof ReplayValidationFailure)
        {
           /*
            *  Unroll the validation failure wrapper to get a more
            *  specific error for the underlying cause, if there is one.
            */
            Throwable cause = ex.getCause();
            if (cause != null)
            {
                DetailedError better = createDetailedTestPreflightError(cause);
                if (better != null)
                {
                    return better;
                }
            }
        }

        if (ex instanceof ServerAccessDeniedException)
        {
            ServerAccessDeniedException host_ex = (ServerAccessDeniedException) ex;

            // The preflight long text takes two arguments: the demo limit from Privileges first,
            // then the host name.
            DetailedError de = new DetailedError(
                TextFactory.getText("DetailedErrorFactory.stad.title"),
                TextFactory.getText("DetailedErrorFactory.stad.short.preflight"),
                TextFactory.getText("DetailedErrorFactory.stad.long.preflight", 
                    new Object[]{ Privileges.getDemoLimit(), host_ex.getHostName() }),
                TextFactory.getText("DetailedErrorFactory.stad.detailed", new Object[]{ host_ex.getHostName() }),
                new String[]{
                   TextFactory.getText("DetailedErrorFactory.stad.solution1"),
                   TextFactory.getText("DetailedErrorFactory.stad.solution2"),
                   TextFactory.getText("DetailedErrorFactory.stad.solution3", new Object[]{ host_ex.getHostName() })
                });

            de.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
            addPermlinkAction("DetailedErrorFactory.stad.action1", 
                              PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, 
                              de);
            return de;
        }
        else if (ex instanceof PrivilegeDeniedException)
        {
            PrivilegeDeniedException privilege_failure = (PrivilegeDeniedException) ex;
            // The exception already carries its own DetailedError, which is returned as is.
            return privilege_failure.getError();
        }
        else if (ex instanceof InvalidFilterConfiguration)
        {
            InvalidFilterConfiguration filter_failure = (InvalidFilterConfiguration) ex;
            // Built from the summary text alone, then filled with setters: the long text is the
            // exception's localized message, and the detailed text is set only when an offending
            // filter is known.
            DetailedError err = new DetailedError(
                TextFactory.getText("ReplayStatusCheck.filter_failure_description"));
            err.setLongDescription(filter_failure.getLocalizedMessage());
            if (filter_failure.getOffendingFilter() != null)
            {
                CharSequence offense = filter_failure.getOffendingFilter().getDescription();
                String detailed;
                // A conflicted filter selects the conflict text naming both filters; otherwise the
                // illegal text names only the offending one.
                if (filter_failure.getConflictedFilter() != null)
                {
                    detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_conflict",
                            new Object[] {offense, filter_failure.getConflictedFilter().getDescription()});
                }
                else
                {
                    detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_illegal",
                             new Object[] {offense});
                }
                err.setDetailedDescription(detailed);
            }

            String[] solutions = new String[3];
            // Solution keys are numbered from 1: pass 1 fills slot 0 from
            // filter_failure_solution1, up to slot 2 from filter_failure_solution3; the array
            // length alone sets how many are read.
            for (int solution = 1; solution <= solutions.length; solution++)
            {
                solutions[solution-1] = TextFactory.getText("ReplayStatusCheck.filter_failure_solution" + solution);
            }
            err.setSolutions(solutions);
            return err;
        }
        else
        { return null; }
    }

    public static DetailedError createDetailedRepositoryError(String repoName, Exception ex)
    {
        // The repository name appears only in the detailed text; the short and long texts are
        // fixed.
        return new DetailedError("",
                                 TextFactory.getText("DetailedErrorFactory.repo.short"),
                                 TextFactory.getText("DetailedErrorFactory.repo.description"),
                                 TextFactory.getText("DetailedErrorFactory.repo.detailed", new Object[]{repoName}),
                                 new String[] {TextFactory.getText("DetailedErrorFactory.repo.solution1")});
    }

    /**
     * Resolves the permlink name through SystemProperties and adds an external action labelled
     * with the text for textkey. If the resolved string is not a valid URL, the
     * MalformedURLException is logged and does not reach callers, and the error is left without
     * the action.
     */
    private static void addPermlinkAction(String textkey, String permlink, DetailedError error)
    {
        String fulllink = SystemProperties.getInstance().getPermlink(permlink);
        try
        {
            error.addAction(new DetailedError.ExternalAction(
                TextFactory.getText(textkey),
                new URL(fulllink)));
        }
        catch (MalformedURLException mue)
        { 
            Debug.log.out("DetailedErrorFactory.addPermlinkAction - configured to use permlink for invalid URL", mue); 
        }
    }

    /**
     * Launching, launched and done messages share the title and short text key and differ only in
     * their long and detailed keys; each passes engines, then region, as arguments.
     */
    public static DetailedError createCloudLaunchingMessage(int engines, String region)
    {
        return new DetailedError(
            TextFactory.getText("DetailedErrorFactory.cloud.title"),
            TextFactory.getText("DetailedErrorFactory.cloud.short", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.launching.long", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.launching.detailed", new Object[]{engines,region}),
            new String[0]);
    }

    /**
     * Milliseconds become whole seconds by integer division, so 2500 gives 2 and anything under
     * 1000 gives 0; the same three arguments fill all three texts.
     */
    public static DetailedError createCloudRetryMessage(String exception, String operation, long milliseconds)
    {
        return new DetailedError(
            TextFactory.getText("DetailedErrorFactory.cloud.title"),
            TextFactory.getText("DetailedErrorFactory.cloud.short", new Object[]{exception, operation, milliseconds / 1000}),
            TextFactory.getText("DetailedErrorFactory.cloud.retry.long", new Object[]{exception, operation, milliseconds / 1000}),
            TextFactory.getText("DetailedErrorFactory.cloud.retry.detailed", new Object[]{exception, operation, milliseconds / 1000}),
            new String[0]);
    }

    public static DetailedError createCloudLaunchedMessage(int engines, String region)
    {
        return new DetailedError(
            TextFactory.getText("DetailedErrorFactory.cloud.title"),
            TextFactory.getText("DetailedErrorFactory.cloud.short", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.launched.long", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.launched.detailed", new Object[]{engines,region}),
            new String[0]);
    }
    
    public static DetailedError createDoneLaunchingMessage(int engines, String region)
    {
        return new DetailedError(
            TextFactory.getText("DetailedErrorFactory.cloud.title"),
            TextFactory.getText("DetailedErrorFactory.cloud.short", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.done.long", new Object[]{engines,region}),
            TextFactory.getText("DetailedErrorFactory.cloud.done.detailed", new Object[]{engines,region}),
            new String[0]);
    }    
}

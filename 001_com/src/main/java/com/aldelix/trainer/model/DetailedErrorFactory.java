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

/** Factory creating instances of {@link DetailedError} for the load test application. */
public class DetailedErrorFactory {
	
	/** Relative location of help file documenting domain ownership verification. */
	private static final String HELP_FILE_DOMAIN_OWNERSHIP = "Domain_Ownership_Verification.htm";
	
	/** Permlink ID of domain ownership verification help. */
	private static final String PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION = "domain-ownership-verification";
	
	/** Creates a detailed error to fix errors encountered while playing tests back.  Returns null if the given error 
	 * is not a type this method creates a detailed error for. */
	public static DetailedError createDetailedReplayError(com.aldelix.util.Error error) {
		
		//Data shortage message
		if (error instanceof VUOutOfDataError) {
			VUOutOfDataError data_error = (VUOutOfDataError) error;
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ood.short"), 
					data_error.getDescription(), TextFactory.getText("DetailedErrorFactory.ood.detailed"), 
					new String[] { 
						TextFactory.getText("DetailedErrorFactory.ood.solution1"), 
						TextFactory.getText("DetailedErrorFactory.ood.solution2"),
						TextFactory.getText("DetailedErrorFactory.ood.solution3") 
						}); }
		
		//Generic error; let the calling machinery try to figure it out
		if (error instanceof SoftwareError) {
			SoftwareError software_error = (SoftwareError) error;
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.se.short"), 
					software_error.toString(), TextFactory.getText("DetailedErrorFactory.se.detailed"), 
					new String[] { 
						TextFactory.getText("DetailedErrorFactory.se.solution1"), 
						TextFactory.getText("DetailedErrorFactory.se.solution2") 
						}); }
		
		//Runtime testcase conversion/replay failure
		if (error instanceof ValidationError) {
			// Validation and extraction errors share the same four "valex" solutions and differ
			// only in their short and detailed text.
			ValidationError validation_error = (ValidationError) error;
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.val.short"), 
					validation_error.toString(), TextFactory.getText("DetailedErrorFactory.val.detailed"),
					new String[] {
						TextFactory.getText("DetailedErrorFactory.valex.solution1"),
						TextFactory.getText("DetailedErrorFactory.valex.solution2"),
						TextFactory.getText("DetailedErrorFactory.valex.solution3"),
						TextFactory.getText("DetailedErrorFactory.valex.solution4"),
					}); }
		
		//Extraction error
		if (error instanceof ExtractionError) {
			ExtractionError extraction_error = (ExtractionError) error;
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ext.short"), 
					extraction_error.toString(), TextFactory.getText("DetailedErrorFactory.ext.detailed"),
					new String[] {
						TextFactory.getText("DetailedErrorFactory.valex.solution1"),
						TextFactory.getText("DetailedErrorFactory.valex.solution2"),
						TextFactory.getText("DetailedErrorFactory.valex.solution3"),
						TextFactory.getText("DetailedErrorFactory.valex.solution4"),
					}); }

		//Can't classify this
		return null;
		
	}
	
	/** Returns common solutions for the given error, if any are applicable.  Otherwise returns null. */
	public static String[] getCommonSolutions(Throwable error) {

		//Out of memory
		if (error instanceof OutOfMemoryError) {
			return new String[] { TextFactory.getText("DetailedErrorFactory.nomem.solution1") }; }
		
		//Can't handle this
		return null;
		
	}
	
	/** Creates a detailed error to fix errors encountered while running a load test after test control has been passed 
	 * to the load agent engines, but aborting the load test entirely.  Returns null if the given error is not a type 
	 * this method creates a detailed error for. 
	 * <p>
	 * This handles only fatal-to-the-whole-test errors. */
	public static DetailedError createDetailedLoadtestError(com.aldelix.util.Error error) {
		
		//Data shortage message
		if (error instanceof VUOutOfDataError) {
			VUOutOfDataError data_error = (VUOutOfDataError) error;
			// The load test variant offers only the first two out-of-data solutions.
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ood.short.loadtest"), 
					data_error.getDescription(), TextFactory.getText("DetailedErrorFactory.ood.detailed.loadtest"), 
					new String[] { 
						TextFactory.getText("DetailedErrorFactory.ood.solution1"), 
						TextFactory.getText("DetailedErrorFactory.ood.solution2")
						}); }
				
		//Unauthorized server test
		if (error instanceof ServerTestAccessDeniedError) {
			ServerTestAccessDeniedError host_error = (ServerTestAccessDeniedError) error;
			// The host name fills the long and detailed text and the third solution. The error
			// also gets a help file and a link action to the domain ownership help.
			DetailedError de = new DetailedError(
					TextFactory.getText("DetailedErrorFactory.stad.title"),
					TextFactory.getText("DetailedErrorFactory.stad.short.loadtest"), 
					TextFactory.getText("DetailedErrorFactory.stad.long.loadtest", host_error.getHostName()),
					TextFactory.getText("DetailedErrorFactory.stad.detailed", host_error.getHostName()),
					new String [] {
						TextFactory.getText("DetailedErrorFactory.stad.solution1"),
						TextFactory.getText("DetailedErrorFactory.stad.solution2"),
						TextFactory.getText("DetailedErrorFactory.stad.solution3", host_error.getHostName())
					});
			de.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
			// Adds the action only when the permlink forms a valid URL.
			addPermlinkAction("DetailedErrorFactory.stad.action1", PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, de);
			return de; }

		//Generic error; let the calling machinery try to figure it out
		if (error instanceof SoftwareError) {
			SoftwareError software_error = (SoftwareError) error;
			return new DetailedError("", TextFactory.getText("DetailedErrorFactory.se.short.loadtest"), 
					software_error.toString(), TextFactory.getText("DetailedErrorFactory.se.detailed"), 
					new String[] { 
						TextFactory.getText("DetailedErrorFactory.se.solution1"), 
						TextFactory.getText("DetailedErrorFactory.se.solution2") 
						}); }

		//Not sure what this is, but we don't recognize it
		return null;
		
	}
	
	/** Creates a detailed error to fix errors encountered while validating test data prior to running a load test.  
	 * Returns null if the given error is not a type this method creates a detailed error for. */
	public static DetailedError createDetailedTestPreflightError(Throwable ex) {
		
		//Validation failure - create a message based on its causing error
		if (ex instanceof ReplayValidationFailure) {
			// A validation failure is reported through its cause when that cause is recognized.
			// Otherwise it falls through to the checks below and, matching none of them, yields
			// null.
			Throwable cause = ex.getCause();
			if (cause != null) {
				DetailedError better = createDetailedTestPreflightError(cause);
				if (better != null) return better; }}
		
		//Unauthorized server test
		if (ex instanceof ServerAccessDeniedException) {
			ServerAccessDeniedException host_ex = (ServerAccessDeniedException) ex;
			DetailedError de = new DetailedError(
					TextFactory.getText("DetailedErrorFactory.stad.title"),
					TextFactory.getText("DetailedErrorFactory.stad.short.preflight"), 
					TextFactory.getText("DetailedErrorFactory.stad.long.preflight", Privileges.getDemoLimit(), 
							host_ex.getHostName()),
					TextFactory.getText("DetailedErrorFactory.stad.detailed", host_ex.getHostName()),
					new String [] {
						TextFactory.getText("DetailedErrorFactory.stad.solution1"),
						TextFactory.getText("DetailedErrorFactory.stad.solution2"),
						TextFactory.getText("DetailedErrorFactory.stad.solution3", host_ex.getHostName())
					});
			de.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
			addPermlinkAction("DetailedErrorFactory.stad.action1", PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, de);
			return de; }
		
		//Privilege denied - use the exception's own detailed error
		if (ex instanceof PrivilegeDeniedException) {
			PrivilegeDeniedException privilege_ex = (PrivilegeDeniedException) ex;
			return privilege_ex.getError(); }
		
		//Filter failure
		if (ex instanceof InvalidFilterConfiguration) {
			InvalidFilterConfiguration filter_failure = (InvalidFilterConfiguration) ex;
			// The short description always comes from the text key, and the long description from
			// the exception message.
			DetailedError err = new DetailedError(TextFactory.getText("ReplayStatusCheck.filter_failure_description"));
			err.setLongDescription(filter_failure.getLocalizedMessage());
			//Add detail for offending and optionally conflicting filters
			if (filter_failure.getOffendingFilter() != null) {
				// The detailed description is set only when an offending filter is known. The
				// conflict wording is used only when a conflicting filter is known as well.
				CharSequence offense = filter_failure.getOffendingFilter().getDescription();
				String detailed;
				if (filter_failure.getConflictedFilter() != null)
					detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_conflict", 
							offense, filter_failure.getConflictedFilter().getDescription());
				else
					detailed = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_illegal", offense);
				err.setDetailedDescription(detailed); }
			//Solutions
			String[] solutions = new String[3];
			// Builds keys filter_failure_solution1 through filter_failure_solution3. To add a
			// solution, grow the array and add the matching text key.
			for (int solution = 1; solution <= solutions.length; solution++)
				solutions[solution -1] = TextFactory.getText("ReplayStatusCheck.filter_failure_solution" + solution);
			err.setSolutions(solutions);
			return err; }
		
		//Not sure what this is, but we don't recognize it
		return null;
		
	}

	//ADDITIONAL ERROR CREATION METHODS// =========
	
	/** Creates a detailed error for a failure to save or load test data from the repository named by the given {@code String}
	 * that was caused by the given exception. */
	public static DetailedError createDetailedRepositoryError(String repoName, @SuppressWarnings("unused") Exception ex) {
		// The repository name appears only in the detailed text.
		return new DetailedError("", TextFactory.getText("DetailedErrorFactory.repo.short"), 
				TextFactory.getText("DetailedErrorFactory.repo.description"),
				TextFactory.getText("DetailedErrorFactory.repo.detailed", repoName), 
				new String[] { 
					TextFactory.getText("DetailedErrorFactory.repo.solution1") }); }

	/** Convenience method adding a new permlink action to fetch help by the given permlink to the given {@code DetailedError}
	 * under the given text key. */
	private static void addPermlinkAction(String textkey, String permlink, DetailedError error) {
		//Add a permlink action to fetch help for this
		String fulllink = SystemProperties.getInstance().getPermlink(permlink);
		// A permlink that is not a valid URL is logged, and the error is left without this action
		// instead of failing.
		try {
			error.addAction(
				new DetailedError.ExternalAction(TextFactory.getText(textkey), new URL(fulllink)));
		} catch (MalformedURLException mue) {
			//This seems to be configured to use a permlink for an invalid URL; log it but move on
			Debug.log.out("DetailedErrorFactory.addPermlinkAction - configured to use permlink for invalid URL", mue);
		}

	}

	/** Creates a notification about a set of cloud load test engines being launched. */
	public static DetailedError createCloudLaunchingMessage(int engines, String region) {
		// Cloud notifications carry an empty solutions array.
		return new DetailedError(
			TextFactory.getText("DetailedErrorFactory.cloud.title"),
			TextFactory.getText("DetailedErrorFactory.cloud.short", engines, region), 
			TextFactory.getText("DetailedErrorFactory.cloud.launching.long", engines, region),
			TextFactory.getText("DetailedErrorFactory.cloud.launching.detailed", engines, region), 
			new String[] {}); }
	
	/** Creates a notification about a cloud operation that failed and is retried after the given delay. */
	public static DetailedError createCloudRetryMessage(String exception, String operation, long milliseconds) {
		return new DetailedError(
			TextFactory.getText("DetailedErrorFactory.cloud.title"),
			TextFactory.getText("DetailedErrorFactory.cloud.short", exception, operation, milliseconds/1000), 
			TextFactory.getText("DetailedErrorFactory.cloud.retry.long", exception, operation, milliseconds/1000),
			TextFactory.getText("DetailedErrorFactory.cloud.retry.detailed", exception, operation, milliseconds/1000), 
			new String[] {}); }
	
	/** Creates a notification about a set of cloud load test engines having been launched. */
	public static DetailedError createCloudLaunchedMessage(int engines, String region) {
		return new DetailedError(
			TextFactory.getText("DetailedErrorFactory.cloud.title"),
			TextFactory.getText("DetailedErrorFactory.cloud.short", engines, region), 
			TextFactory.getText("DetailedErrorFactory.cloud.launched.long", engines, region),
			TextFactory.getText("DetailedErrorFactory.cloud.launched.detailed", engines, region), 
			new String[] {}); }
	
	/** Creates a notification about a set of cloud load test engines finishing launching. */
	public static DetailedError createDoneLaunchingMessage(int engines, String region) {
		return new DetailedError(
			TextFactory.getText("DetailedErrorFactory.cloud.title"),
			TextFactory.getText("DetailedErrorFactory.cloud.short", engines, region), 
			TextFactory.getText("DetailedErrorFactory.cloud.done.long", engines, region),
			TextFactory.getText("DetailedErrorFactory.cloud.done.detailed", engines, region), 
			new String[] {}); }

}

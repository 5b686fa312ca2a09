package com.dalvinia.support;

import com.aldelix.util.Debug;
import com.dalvinia.privilege.SupportForm;

import java.net.InetAddress;

/**
 * Support questions that the program sends on its own, without a user filling in the form.
 */
public class SupportQuestions
{
	/**
	 * Tells support that this instance had a problem and is kept running (it will not terminate
	 * when idle) until someone looks at it. The question is sent in the background; a failure is
	 * only logged.
	 */
	public static void instanceWillNotTerminateAndNeedsHumanAttention()
	{
		try
		{
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			new SupportQuestion(SupportForm.PREMIUM, PROBLEM_REPORTS_ADDRESS)
				.setTitle("Instance " + host + " will not terminate and needs human attention")
				.setDescription("The instance " + host + " had a problem while finishing a load test. "
					+ "It will not terminate when idle; please check it and terminate it by hand.")
				.send();
		}
		catch (Exception e)
		{
			Debug.log.out("SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention() - unable to send", e);
		}
	}

	private static final String PROBLEM_REPORTS_ADDRESS = "problem-reports@support.example";
}

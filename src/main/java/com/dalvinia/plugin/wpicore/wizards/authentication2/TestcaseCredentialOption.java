/*
 * Reuses the identity stored on another testcase in the repository. The choices are testcases that
 * have an identity, excluding the one being edited. The default pick is the last of them.
 * suggestIdentity starts from the chosen testcase's identity and adds any fields that only the
 * proposal has.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class TestcaseCredentialOption extends CredentialChoiceOption<HTTPTestCase>
{
	public TestcaseCredentialOption(Repository repo, HTTPTestCase skip, ProRequirementSynchronizer synchronizer)
	{
		// The testcase to skip may be null, and then no testcase is excluded.
		super("AuthenticationWizard.share.reuse_testcase", synchronizer, true);
		Assert.isNotNull(repo);
		_repo = repo;
		_skip = skip;
	}

	@Override protected List<HTTPTestCase> getChoices()
	{
		List<HTTPTestCase> all_testcase = _repo.getTestcaseList();
		List<HTTPTestCase> result = new ArrayList<HTTPTestCase>(all_testcase.size());
		for (HTTPTestCase testcase : all_testcase)
		{
			// Skipping compares references, and testcases without an identity are left out because
			// they have nothing to offer.
			if (testcase == _skip || testcase.getIdentity(null) == null)
			{
				continue;
			}
			result.add(testcase);
		}
		return result;
	}

	/**
	 * Defaults to the last choice, and an empty list gives -1.
	 */
	@Override protected int findPreferredSelection(List<HTTPTestCase> choices)
	{return choices.size() - 1;}

	@Override public Identity suggestIdentity(FixedIdentity proposal)
	{
		{
			final HTTPTestCase testcase = _repo.getTestCase(getSelection());
			// With no matching testcase, or one without an identity, the proposal comes back
			// unchanged.
			if (testcase == null)
			{return proposal;}
			Identity identity = testcase.getIdentity(null);
			if (identity == null)
			{return proposal;}
			if (proposal != null)
			{
				EnumMap test1 = IdentityField.mapFields(identity);
				EnumMap test2 = IdentityField.mapFields(proposal);
				// Only fields missing from the testcase identity survive here. Example: testcase
				// {username, password} with proposal {username, domain} yields username and
				// password from the testcase plus domain from the proposal.
				test2.keySet().removeAll(test1.keySet());
				if (test2.isEmpty() == false)
				{
					test1.putAll(test2);
					identity = new SimpleIdentity(test1);
				}
			}
			// When the proposal adds nothing, the testcase's own identity object is returned.
			return identity;
		}
	}

	private final Repository _repo;
	private final HTTPTestCase _skip;
}

/*
 * Offers a repository dataset as the source of reused credentials. The selectable choices are the
 * repository's datasets. suggestIdentity looks in the selected dataset for username, password and
 * domain columns. It binds each column it finds as a dataset parameter source, and otherwise keeps
 * the proposal's source for that field.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.SimpleIdentity;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.List;

import org.eclipse.core.runtime.Assert;

public class DatasetCredentialOption extends CredentialChoiceOption<DataSet>
{
	public DatasetCredentialOption(Repository repo, ProRequirementSynchronizer synchronizer)
	{
		super("AuthenticationWizard.share.reuse_dataset", synchronizer, false);
		Assert.isNotNull(repo);
		_repo = repo;
	}

	/**
	 * The list order is whatever the repository returns, and the inherited choice control presents
	 * it as given.
	 */
	@Override protected List<DataSet> getChoices()
	{return _repo.getDatasetList();}

	/**
	 * Field names are compared case-insensitively. The first match wins, and -1 means no match
	 * (also when no dataset is selected).
	 */
	static private int findField(DataSet dataset, String match)
	{
		if (dataset == null) return -1;
		for (int i = 0; i < dataset.getNumberFields(); ++i)
		{
			if (match.equalsIgnoreCase(dataset.getField(i)))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * For each field, the start is the proposal's source (null without a proposal), which a
	 * matching dataset column then overrides. Example: fields "USERNAME" and "Pass" give a
	 * username bound to column USERNAME, while password and domain keep the proposal's sources.
	 */
	@Override public Identity suggestIdentity(FixedIdentity proposal)
	{
		{
			final DataSet dataset = getSelectedDataset();
			// One initializer context is shared by all sources created in this call.
			final DataSourceInitializer initializer = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.AuthenticationWizard);
			DataSource username = null;
			if (proposal != null)
			{
				username = proposal.getUsernameSource();
			}
			{
				// The literal English name is tried first, then the two localized labels in order.
				int index = findField(dataset, "username");
				if (index < 0)
				{index = findField(dataset, TextFactory.getText("Name"));}
				if (index < 0)
				{index = findField(dataset, TextFactory.getText("Username"));}
				if (index >= 0)
				{username = new DatasetParameterSource(initializer, new ParamID(dataset.getName(), dataset.getField(index)));}
			}
			DataSource password = null;
			if (proposal != null)
			{
				password = proposal.getPasswordSource();
			}
			{
				int index = findField(dataset, "password");
				if (index < 0)
				{index = findField(dataset, TextFactory.getText("Password"));}
				if (index >= 0)
				{password = new DatasetParameterSource(initializer, new ParamID(dataset.getName(), dataset.getField(index)));}
			}
			DataSource domain = null;
			if (proposal != null)
			{
				domain = proposal.getDomainSource();
			}
			{
				int index = findField(dataset, "domain");
				if (index < 0)
				{index = findField(dataset, TextFactory.getText("Domain"));}
				if (index >= 0)
				{domain = new DatasetParameterSource(initializer, new ParamID(dataset.getName(), dataset.getField(index)));}
			}
			// A new identity is returned even when all three sources end up null.
			return new SimpleIdentity(username, password, domain, null);
		}
	}

	/**
	 * The repository may return null for no or unknown selection, and then findField finds
	 * nothing.
	 */
	public DataSet getSelectedDataset()
	{return _repo.getDataset(getSelection());}

	private final Repository _repo;
}

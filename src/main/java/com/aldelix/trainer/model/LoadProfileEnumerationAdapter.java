package com.aldelix.trainer.model;

/**
 * Empty-implementation class which allows for easier use of the {@link LoadProfileEnumerator} facility.
 * 
 */
public abstract class LoadProfileEnumerationAdapter extends TestCaseEnumerationAdapter implements LoadProfileEnumerationListener
{
	/* (non-Javadoc)
	 * @see com.aldelix.trainer.model.LoadProfileEnumerationListener#loadProfile(com.aldelix.trainer.model.LoadProfile)
	 */
	@Override
	public void loadProfile(LoadProfile profile) throws RuntimeException
	{}

	/* (non-Javadoc)
	 * @see com.aldelix.trainer.model.LoadProfileEnumerationListener#loadProfileEntry(com.aldelix.trainer.model.LoadProfileEntry)
	 */
	@Override
	public void loadProfileEntry(LoadProfileEntry entry) throws RuntimeException
	{}

}

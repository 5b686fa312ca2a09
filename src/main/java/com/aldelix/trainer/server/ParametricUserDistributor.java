package com.aldelix.trainer.server;

import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.IUserDistributor;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UtilizationTests;

public class ParametricUserDistributor 
	implements IUserDistributor	
{
	/**
	 *	The core distribution logic.
	 */
	public UserDistributionResult distributeUsers( UserDistributionParameters params )
	{
		UserDistributionMap result = params._existing_distribution.createEmptyUserDistributionMap();
		
		int users_to_add = params._users_to_add;

		do
		{
			EngineAndTestcaseIndex ix = UtilizationTests.getLeastUtilizedThing( result, 
																params._existing_distribution, 
																_utilization_test  );
			// if there are no more slots, then break out of the loop, regardless
			// of where we are...
			if( ix == null  
					|| users_to_add <= 0  )
				break;

			// add users in small batches (at least one) so the load is spread
			// evenly across the engine/case slots
			int users_this_iteration = Math.max( 1, users_to_add / ( 1000 * params._existing_distribution.getNumCases() ) );

			result.addUsers( users_this_iteration, ix );
			users_to_add -= users_this_iteration;
		}
		while( true );

		return new UserDistributionResult( result, users_to_add );
	}

	private final UtilizationTests.UtilizationTest _utilization_test;

	public ParametricUserDistributor( UtilizationTests.UtilizationTest utilization_test )
	{
		_utilization_test = utilization_test;
	}
}

package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public enum EngineConnectivity {

	/**
	 * Declaration order sets severity: getWorstConnectivityIn uses compareTo, so new values must
	 * be placed by how bad they are.
	 */
	NORMAL, 
	INTERMITTENT_ERRORS, 
	FAILURE;
	
	@Override
	public String toString() {
		// Display text comes from the "EngineConnectivity.<NAME>" resource key.
		return TextFactory.getText( "EngineConnectivity." + name() );
	}
	
	public String getWarningMessage() {
		return TextFactory.getText( "EngineConnectivity." + name() + "_warning_message" );
	}
	
	public String getWarningDescription() {
		return TextFactory.getText( "EngineConnectivity." + name() + "_warning_description" );
	}
	
	////////////////////////////////////////////////////////////

	/**
	 *	Returns an array of connectivity conditions--one for each engine, in the order of the 
	 *	test's engine list. An engine is set to <code>FAILURE</code> if any engine error was 
	 *	recorded for it in the test summary error list; otherwise it is <code>NORMAL</code>. 
	 *	This will be an empty array if there are no engines.
	 */
	public static EngineConnectivity[] analyzeConnectivity( LoadtestResult result ) {
		LoadtestResultDefinition def = result.getDefinition();
		List<EngineMetricSetDefinition> engines;
		engines = def.getEngineDefinition().getEngineList();
		
		// An empty engine list gives an empty array, which getWorstConnectivityIn turns into
		// NORMAL.
		EngineConnectivity[] connectivity = new EngineConnectivity[ engines.size() ];
		if ( engines.isEmpty() )
			return connectivity;
		Arrays.fill( connectivity, NORMAL );
		
		TestSummaryMetricDefinition summary = def.getTestSummaryDefinition();
		int error_index = summary.findDefinitionIndex( PredefinedMetricDefinition.ERROR_LIST );
		// If the summary has no error list metric, every engine stays NORMAL. This method never
		// produces INTERMITTENT_ERRORS.
		if ( error_index < 0 )
			return connectivity;
		
		for ( Sample sample : result.getMetricSetMap().getSet(
				summary.getSetId() ).getSampleList() ) 
		{
			// Null samples are gaps in the sample list and are skipped.
			if ( sample == null )
				continue;
			
			@SuppressWarnings("unchecked")
			Collection<Object> errors = (Collection<Object>) sample.getMetric( error_index );
			if ( errors == null )
				continue;
			
			for ( Object cur : errors ) {
				if ( cur instanceof EngineError ) {
					ListIterator<EngineMetricSetDefinition> iter;
					iter = engines.listIterator();
					final String engine_name = ((EngineError) cur).getEngineName(); 
					// All engines are scanned, so every engine that shares the error's name is
					// marked. previousIndex after next is the index of the engine just read.
					while ( iter.hasNext() ) {
						if ( engine_name.equals( iter.next().getName() ) )
							connectivity[ iter.previousIndex() ] = FAILURE;
					}
				}
			}
		}
		
		return connectivity;
	}

	/**
	 *	Returns the worst engine connection condition encountered in the given test result.
	 */
	public static EngineConnectivity getWorstConnectivityIn( LoadtestResult result ) {
		EngineConnectivity[] connectivity = analyzeConnectivity( result );
		EngineConnectivity worst = NORMAL;
		for ( EngineConnectivity cur : connectivity ) {
			if ( cur.compareTo( worst ) > 0 ) 
				worst = cur; 
		}
		return worst;
	}
	
}

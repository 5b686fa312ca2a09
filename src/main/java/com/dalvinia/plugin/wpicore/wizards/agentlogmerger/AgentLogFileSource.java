package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

/**
 * Struct pairing an agent log file description with the configuration of the agent holding it.
 */
class AgentLogFileSource
{
	public final RemoteAgentServerMonitorConfiguration _configuration;
	public final LogFileDescription _description;
	
	AgentLogFileSource(final RemoteAgentServerMonitorConfiguration configuration, final LogFileDescription description)
	{
		// equals() and hashCode() dereference both fields, so nulls are rejected here. The single
		// | evaluates both tests, but the outcome matches ||.
		if (configuration == null | description == null) throw new NullPointerException();
		_configuration = configuration;
		_description = description;
	}
	
	/* (non-Javadoc)
	 * Each combination of agent configuration and log file description
	 * is considered unique.
	 */
	@Override 
	public boolean equals(final Object other)
	{
		if (other == this) return true;
		if (!(other instanceof AgentLogFileSource)) return false;
		
		AgentLogFileSource otherSource = (AgentLogFileSource)other;
		return _configuration.equals(otherSource._configuration)
			&& _description.equals(otherSource._description);
	}
	
	/* (non-Javadoc)
	 * Each combination of agent configuration and log file description
	 * is considered unique.
	 */
	@Override 
	public int hashCode()
	{
		// XOR of the class hash with both field hashes. Equal sources give equal values, which
		// keeps this consistent with equals().
		return AgentLogFileSource.class.hashCode()
		^ _configuration.hashCode()
		^ _description.hashCode();
	}
}

/*
 * Console command "counters" that asks the agent to refresh its counters, then prints a header and
 * each configured counter's metric name on its own tab-indented line. If the refresh fails, it
 * reports the error through out() and lists nothing.
 */
package com.dalvinia.agent.server;

import com.aldelix.util.TextFactory;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.commands.AgentCommand;
import com.dalvinia.agent.commands.CommandParent;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

/**
 * Agent command that refreshes and lists the available counters.
 */
public class CountersCommand extends AgentCommand
{
		public CountersCommand(CommandParent parent,ServerMonitorAgent agent)
		{
				super("counters",parent);
				// The agent is required; null fails at construction rather than when the command
				// runs.
				if (null==agent) throw new NullPointerException();
				_agent=agent;
		}		

		@Override
		protected void execute(CommandLine commands) throws ParseException
		{
				try
				{
						_agent.refreshCounters();
				}
				catch (PerformanceMonitorException e)
				{
						// Returns early so no counter list is printed after a failed refresh.
						out(TextFactory.getText("CountersCommand.error",e));
						return;
				}
				
				MonitorConfiguration config=_agent.getConfiguration();
				// The list goes straight to System.out, while the error message above goes through
				// the command's out().
				System.out.println(TextFactory.getText("CountersCommand.header"));
				for(CounterDescriptor ctd : config.getCounters())
				{
						System.out.print('\t');						
						System.out.println(ctd.getMetricDefinition().getName());
				}
		}
		
		

		private final ServerMonitorAgent		_agent;

}

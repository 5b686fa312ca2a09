package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.Assert.assertEquals;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/**
 * A pending assignment is completed once its dependency is assigned, even when configuring it
 * assigns a sub-map through its context.
 */
public class FieldAssignmentApplicatorTest
{
	private static FieldFacade field(final String name)
	{
		return (FieldFacade) Proxy.newProxyInstance(FieldFacade.class.getClassLoader(),
			new Class<?>[] { FieldFacade.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					case "toString": return name;
					default: return null;
				}
			});
	}

	private static class DependentAssignment extends Assignment
	{
		DependentAssignment(FieldFacade dependency, FieldAssignmentMap sub_map)
		{
			_dependency = dependency;
			_sub_map = sub_map;
		}

		@Override
		public void configureField(AssignmentContext context)
		{
			_configured++;
			if (_sub_map != null)
				context.assignFields(_sub_map);
		}

		@Override
		public boolean equals(Object obj)
		{
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(this);
		}

		@Override
		public Set<FieldFacade> getDependancies()
		{
			return Collections.singleton(_dependency);
		}

		private final FieldFacade _dependency;
		private final FieldAssignmentMap _sub_map;
		int _configured;
	}

	@Test
	public void pendingAssignmentThatAssignsSubMapCompletes()
	{
		final FieldFacade dependency = field("dependency");
		final FieldFacade pending = field("pending");
		final FieldFacade sub_field = field("sub");
		final DependentAssignment sub_assignment = new DependentAssignment(field("never assigned"), null);
		FieldAssignmentMap sub_map = new FieldAssignmentMap(false);
		sub_map.addAssignment(sub_field, new AssignmentCollector()
		{
			public void addAssignment(Assignment assignment, AssignmentConfidence confidence) {}
			public Assignment getBestAssignment() { return sub_assignment; }
			public AssignmentConfidence getBestConfidence() { return AssignmentConfidence.DEFINITE; }
			public boolean willAcceptAssignments(AssignmentConfidence confidence) { return false; }
		});
		DependentAssignment assignment = new DependentAssignment(dependency, sub_map);

		FieldAssignmentApplicator applicator = new FieldAssignmentApplicator();
		applicator.assignField(pending, assignment);
		assertEquals(0, assignment._configured);
		applicator.assignField(dependency, null);
		assertEquals(1, assignment._configured);

		applicator.resolveWithUnsatisfiedDependencies();
		assertEquals(1, sub_assignment._configured);
	}
}

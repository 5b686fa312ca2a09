/*
 * Wraps a FieldAssignmentMapper as a command. Execute writes the mapper's assignments into its
 * testcase. Undo removes every ASM artifact from that testcase instead of reversing single
 * changes. createApplyAsmCommand runs a removal before the apply, so each application starts from
 * a testcase without earlier ASM extractors, filters or data sources.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.command.Command;
import com.aldelix.command.CompoundCommand;
import com.aldelix.trainer.command.RemoveExtractorsCommand;
import com.aldelix.trainer.command.RemoveFiltersCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.management.DerivedAuthorDataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

/**
 * Command to make the field assignments in an ASM map.
 * This command applies a previously computed field assignment mapper
 * to a testcase.
 */
public class ApplyFieldAssignmentMapCommand
	extends Command
{
	private final FieldAssignmentMapper _mapper;
	
	protected ApplyFieldAssignmentMapCommand(FieldAssignmentMapper mapper)
	{
		super("Apply Field Assignment Map", FieldAssignmentMapper.class);
		// A null mapper is rejected at construction, so execute and doUndo can use it without
		// checks.
		if (mapper == null)
		{
			throw new NullPointerException("mapper");
		}
		
		_mapper = mapper;
	}

	@Override
	public void execute()
		throws Exception
	{
		_mapper.assignFields();
	}
	
	@Override
	protected void doUndo()
	{
		Command remove = 
				createRemoveAsmCommand(_mapper._testcase);	
		// The removal runs inside this command's own undo, so it is marked not undoable.
		remove.setUndoable(false);
		try
		{
			remove.execute();
		}
		catch (RuntimeException re)
		{
			// Runtime exceptions pass through unchanged. Checked ones are logged and then wrapped,
			// since doUndo declares no checked exceptions.
			throw re;
		}
		catch (Exception ex)
		{
			Debug.log.out("ApplyFieldAssignmentCommand.doUndo() - ASM removal failed: ", ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public boolean referencesObject(Object o)
	{
		return false;
	}

	public static Command createRemoveAsmCommand(HTTPTestCase testcase)
	{
		// Removal covers extractors and filters tagged with the ASM1 prefix, extractors tagged
		// "#asm2", and data sources whose derived author is ASM.
		return
			new CompoundCommand(
				"Remove ASM", FieldAssignmentMapper.class, 
				new RemoveExtractorsCommand(ASM1_TAG_PREFIX, true, testcase),
				new RemoveFiltersCommand(ASM1_TAG_PREFIX, true, testcase),
				new RemoveExtractorsCommand("#asm2", testcase),
				new RemoveDataSourceCommand(	
					testcase, new DerivedAuthorDataSourceSelector(AutomatedDataSourceAuthor.ASM)));
	}
	
	public static Command createApplyAsmCommand(FieldAssignmentMapper mapper)
	{
		return 
			new CompoundCommand(
				"Apply ASM", FieldAssignmentMapper.class,
				createRemoveAsmCommand(mapper._testcase),
				new ApplyFieldAssignmentMapCommand(mapper));
	}
	
	public static final String ASM1_TAG_PREFIX = "DynamicField#";
}

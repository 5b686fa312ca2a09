package com.dalvinia.trainer.playback.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * Only an inserted last child can be deleted; deleting a parsed one is refused.
 */
public class ListBinaryFieldFacadeTest {

	@Test
	public void deletingTheLastParsedChildIsRefused() {
		ParsedListFieldData<BaseParsedFieldData> list = new ParsedListFieldData<>(ByteBuffer.wrap("a,b".getBytes()), 0,
				Arrays.asList(new BaseParsedFieldData(ByteBuffer.wrap("a".getBytes()), 0),
						new BaseParsedFieldData(ByteBuffer.wrap("b".getBytes()), 2)),
				null, ",");
		ListBinaryFieldFacade facade = new ListBinaryFieldFacade(null, new FieldFacadeRelativeUID(0), "List", list);
		assertEquals(2, facade.getChildren().size());
		try {
			facade.deleteChild(1);
			fail("deleted a parsed child");
		}
		catch (UnsupportedOperationException expected) {
		}
	}
}

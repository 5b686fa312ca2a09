package com.dalvinia.trainer.playback.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Only an inserted last child can be deleted; deleting a parsed one is refused. Inserting into a
 * list without a parsed element is refused as well.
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

	@Test
	public void insertingIntoAnEmptyListIsRefused() {
		ParsedListFieldData<BaseParsedFieldData> list = new ParsedListFieldData<>(ByteBuffer.wrap(new byte[0]), 0,
				Collections.<BaseParsedFieldData>emptyList(), null, ",");
		ListBinaryFieldFacade facade = new ListBinaryFieldFacade(null, new FieldFacadeRelativeUID(0), "List", list);
		try {
			facade.insertChild(0, new ByteArrayDataSource(
					DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), "a".getBytes()));
			fail("inserted into an empty list");
		}
		catch (UnsupportedOperationException expected) {
		}
	}
}

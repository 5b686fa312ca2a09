package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A field-viewer customization is saved as XML and read back.
 */
public class FieldViewerDataTest {

	@Test
	public void settingsWithoutATypeListAreReadBackAsSaved() {
		// as the field editor's customization: no type filtering and no type list
		FieldViewerData saved = new FieldViewerData();
		saved.setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);
		saved.setFilterByType(false);

		FieldViewerData read = new FieldViewerData();
		read.setFromXml(saved.getXml());
		assertFalse(read.isFilterByType());
		assertEquals(FieldViewerData.FieldStructure.HIERARCHICAL, read.getStructure());
	}
}

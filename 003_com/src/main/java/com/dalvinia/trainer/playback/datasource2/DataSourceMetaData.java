package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.util.Date;

/**
 * Generic meta information about a {@link DataSource}
 * 
 */
public class DataSourceMetaData implements Serializable {

	/**
	 * Create a source of data with the {@link AutomatedDataSourceAuthor#Automatic}
	 * author tag.
	 */
	public DataSourceMetaData() {
		this(AutomatedDataSourceAuthor.Automatic);
	}

	public DataSourceMetaData(DataSourceAuthor author) {
		_author = author;
	}

	public boolean isUserAuthored() {
		return _author instanceof HumanDataSourceAuthor;
	}

	public DataSourceAuthor getAuthor() {
		return _author;
	}

	/**
	 * @return Time at which this meta data was created.
	 */
	public Date getEditDate() {
		return new Date(_edit_date);
	}

	private final DataSourceAuthor _author;
	/**
	 * This is fixed at construction. Default serialization restores the stored value, so a
	 * deserialized copy keeps its original creation time.
	 */
	public final long _edit_date = System.currentTimeMillis();
	/**
	 * Changing this stops previously serialized instances from being read back.
	 */
	static final long serialVersionUID = 6131936849886737L;
}

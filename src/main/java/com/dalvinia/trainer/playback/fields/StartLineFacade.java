/*
 * Binary component facade for an HTTP message's first line, named with the Request_Line or
 * Status_Line text depending on whether the parent is a request facade. Its current source is the
 * start-line part of the parent's request data source. Its recorded source is the start-line
 * source already marked as recorded when one exists, otherwise a new source rebuilt from the
 * message's start-line bytes.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DerivedDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * The StartLineFacade provides some utility for request and status line
 * fields.
 */
public class StartLineFacade extends ComponentBinaryFieldFacade {
    StartLineFacade(HttpMessageFieldFacade parent, BaseParsedComponentFieldData<?> field) {
        super(parent, new FieldFacadeRelativeUID("STARTLINE"),
        		TextFactory.getText(parent instanceof HttpRequestFieldFacade ? "Request_Line" : "Status_Line"),
        		field);
    }
	@Override
	protected DatasourceLookupResult lookupCurrentSource() {
		// Only a parent whose current source is a RequestDataSource has a separate start-line
		// source; for any other, the overlapped result is returned.
		HttpMessageFieldFacade parent = (HttpMessageFieldFacade)getParent();
		DataSource parentsource = parent.getCurrentSource();
		if (parentsource instanceof RequestDataSource) {
			return DatasourceLookupResult.createResult(getField(),
					((RequestDataSource)parentsource).getStartLineSource());
		} else {
			return DatasourceLookupResult.OVERLAPPED_RESULT;
		}
	}
	
	@Override
	public DataSource getRecordedSource() {
		FieldFacade parent = getParent();
		if (!(parent instanceof HttpMessageFieldFacade)) {
			return null;
		}
		if (parent instanceof HttpRequestFieldFacade) {
			// For requests, a constant start-line source first authored as recorded is returned as
			// is; a derived one is unwrapped once, and its base is returned if that base was
			// recorded.
			DataSource self = ((HttpRequestFieldFacade)parent).getCurrentSource().getStartLineSource();
			if (self instanceof ConstantDataSource &&
					AutomatedDataSourceAuthor.Recorded.equals(
							DataSourceAnalyzer.getInitialAuthor(self))) {
				return self;
			}
			if (self instanceof DerivedDataSource) {
				self = ((DerivedDataSource) self).getBaseSource();
				if (AutomatedDataSourceAuthor.Recorded.equals(
							DataSourceAnalyzer.getInitialAuthor(self))) {
					return self;
				}
			}
		} 
		// Fallback for responses and for request sources of other authors: a new source over the
		// start line's bytes, from 0 through its line terminators, marked as recorded.
		StartLine startline = ((HttpMessageFieldFacade)parent).getMessage().getStartLine();
		return (DataSource)ByteArrayDataSource.createFromByteArray(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
				startline.peekBytes(), 0, startline
						.getLengthWithLineTerminators());
	}
}

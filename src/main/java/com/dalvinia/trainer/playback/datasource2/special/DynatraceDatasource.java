/*
 * Assembles a test-tagging HTTP header from data source nodes: a fixed header name, then fields
 * joined by ';', each written as NAME=value. The field values come from user-state entries, from
 * the caller's identity source and from one fixed string. Every value passes through an encoder,
 * while field names and delimiters are left as they are.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;

public class DynatraceDatasource {
	public static  DataSource createDynatraceHeaderFor(DataSource user_identity){
		return concatenateWith(": ").append(new FixedValueSource<>(init(), "x-dynatrace-test")).append(createDynatraceHeaderValueFor(user_identity));
	}
	public static DataSource  createDynatraceHeaderValueFor(DataSource user_identity){
		return concatenateWith(";")
			.append(component("LSN", new UserStateSource(init(), "$current_testcase_name")))
			.append(component("TSN", new UserStateSource(init(), "$current_transaction_name")))
			.append(component("VU", user_identity))//Virtual User or Session
			.append(component("PC", concatenateWith(".").append(new UserStateSource<>(init(), "$current_page_name")).append(new UserStateSource<>(init(), "$current_transaction_index"))))
			.append(component("LTN", new UserStateSource(init(), "$current_loadtest_name")))//Load Test Name
			.append(component("SI", "PeltaNorLoadTester"));
	}
	/**
	 * Only the value is encoded; the name and '=' are written literally, so names must not contain
	 * ';' or line breaks.
	 */
	private static DataSource component(String name, DataSource value){
		return concatenateWith("=").append(new FixedValueSource<>(init(), name)).append(new TransformedDataSource<>(init(), value, DYNATRACE_ENCODER));
	}
	private static DataSource component(String name, String value){
		return component(name, new FixedValueSource(init(), value));
	}
	
	private static ConcatenatingDataSource concatenateWith(String delimiter){
		@SuppressWarnings("unchecked")
		ConcatenatingDataSource result=ConcatenatingDataSource.createInterspersedListContainer(init(), delimiter);
		return result;
	}
	/**
	 * Each call creates a fresh initializer, so every node in the tree gets its own context tagged
	 * with the same automated author.
	 */
	private static DataSourceInitializer init(){
		return DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.DynaTrace);
	}
	
	/**
	 * Minimal URL encoding that also forces ';', CR and LF to be percent-escaped, so a value
	 * cannot end its field or the header line early.
	 */
	private static URLEncoder DYNATRACE_ENCODER=URLEncoder.MINIMAL.requirePercentEncoding(";\n\r").setOverrideName("dynaTrace");
}

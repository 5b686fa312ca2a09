/*
 * Turns plain-text testcase lines such as 'Go to "start.html".' or 'Click on element with button
 * text "OK".' into a SteppedTestcase. readText hands each line to the step parsers. Those hand
 * their captured pieces to the data-source and element-locator parsers, all through the
 * first-match helper parse. Any line or fragment that no parser accepts aborts the whole read with
 * UnsupportedOperationException.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ByTextLocator;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class parses a Stepped Testcase from a text format. */
public class SteppedTestcaseParser {
	/**
	 * The anonymous parsers read DATASOURCE_PARSERS and ELEMENT_LOCATORS only when parse runs,
	 * which is after class initialization, so declaring those lists further down is harmless.
	 */
	private static List<Parser<Step>> STEP_PARSERS = new ArrayList<>();
	static {
		STEP_PARSERS.add(new Parser<Step>() {
			// The lazy group ends at the one period followed only by whitespace, so 'Go to
			// "start.html". ' captures '"start.html"' with its inner period kept.
			private final Pattern pattern = Pattern.compile("\\s*+Go\\s++to\\s++(.+?)\\.\\s*+");
			@Override
			public Step parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) {
					return null;
				}
				DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
				return new SingleActionStep(new GotoUrlAction(ds));
			}
		});
		STEP_PARSERS.add(new Parser<Step>() {
			// The lazy first group stops at the first ' on element with ' that lets the rest
			// match, so 'Type "abc" on element with id "q".' gives '"abc"' and 'id "q"'.
			private final Pattern pattern = Pattern.compile("\\s*+Type\\s++(.+?)\\s++on\\s++element\\s++with\\s++(.+?)\\.\\s*+");
			@Override
			public Step parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) {
					return null;
				}
				DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
				ElementLocator el = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, m.group(2));
				return new SingleActionStep(new EnterTextAction(el, ds));
			}
		});
		STEP_PARSERS.add(new Parser<Step>() {
			private final Pattern pattern = Pattern.compile("\\s*+Click\\s++on\\s++element\\s++with\\s++(.+?)\\.\\s*+");
			@Override
			public Step parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) {
					return null;
				}
				ElementLocator el = SteppedTestcaseParser.parse(ELEMENT_LOCATORS, m.group(1));
				return new SingleActionStep(new ClickElementAction(el));
			}
		});
	}
	private static List<Parser<DataSource>> DATASOURCE_PARSERS = new ArrayList<>();
	static {
		DATASOURCE_PARSERS.add(new Parser<DataSource>() {
			// Only a whole double-quoted value with at least one character and no inner quote
			// matches, so '""' or an unquoted word makes parse throw.
			private final Pattern pattern = Pattern.compile("\"([^\"]++)\"");
			@Override
			public DataSource parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) return null;
				return new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), m.group(1));
			}
		});
	}
	
	private static List<Parser<ElementLocator>> ELEMENT_LOCATORS = new ArrayList<>();
	static {
		ELEMENT_LOCATORS.add(new Parser<ElementLocator>() {
			private final Pattern pattern = Pattern.compile("id\\s++(.+?)");
			@Override
			public ElementLocatorWithSingleDatasource parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) return null;
				DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
				return new ElementIdLocator(ds);
			}
		});
		ELEMENT_LOCATORS.add(new Parser<ElementLocator>() {
			private final Pattern pattern = Pattern.compile("button\\s++text\\s++(.+?)");
			@Override
			public ElementLocatorWithSingleDatasource parse(String line) {
				Matcher m = pattern.matcher(line);
				if (!m.matches()) return null;
				DataSource ds = SteppedTestcaseParser.parse(DATASOURCE_PARSERS, m.group(1));
				return new ByTextLocator(ds);
			}
		});
	}
	
	public static SteppedTestcase readText(String contents) {
		// Runs of CR and LF split as one break, so CRLF endings yield no blank entries. Text that
		// starts with a break still yields an empty first entry, hence the isEmpty check. A line
		// holding only spaces is not skipped and makes parse throw.
		String[] lines = contents.split("[\\n\\r]++");
		List<Step> result = new ArrayList<>();
		for (String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			Step step = parse(STEP_PARSERS, line);
			if (step != null) {
				result.add(step);
			}
		}
		// The testcase is built only after every line has parsed, so a bad line leaves no partly
		// filled testcase behind.
		SteppedTestcase tc = new SteppedTestcase();
		for (Step s : result) {
			tc.addStep(s);
		}
		return tc;
	}
	
	/**
	 * Tries the parsers in list order, where null from a parser means the text is not its format.
	 * The first non-null result wins, so this method never returns null.
	 */
	private static <T> T parse(List<Parser<T>> parsers, String line) {
		for (Parser<T> parser : parsers) {
			T result = parser.parse(line);
			if (result != null) {
				return result;
			}
		}
		throw new UnsupportedOperationException("Didn't recognize: " + line);
	}
	
	private static interface Parser<T> {
		T parse(String line);
	}
}

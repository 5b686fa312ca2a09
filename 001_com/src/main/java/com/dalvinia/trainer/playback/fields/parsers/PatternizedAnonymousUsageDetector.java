/*
 * Turns each regular expression match in a string field into a child tagged UserDefined.
 * PatternizedParser runs the matching and calls createChild once per match, and
 * ParserRegistryConfiguration.loadParser builds this detector when isParserType accepts the
 * detector value.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.MatchResult;

/** Detect regular expression matches in a field, producing unnamed child items.
 * 
 * Each match becomes a child; capturing groups in a match become unnamed children of it.
 */
class PatternizedAnonymousUsageDetector extends PatternizedParser {
	private ParsedListStringFieldData<BaseParsedStringFieldData> field;

	public PatternizedAnonymousUsageDetector(Properties props) {
		super(props);
	}
	
	@Override
	public ParserConfiguration getConfiguration() {
		// TODO Need to implement the ability to write this out.
		return null;
	}

	@Override
	protected ParsedStringFieldData createChild(MatchResult matched) {
		int matchoffset = matched.start();
		String wholematch = matched.group();
		int groupcount = matched.groupCount();
		// Without capturing groups, the whole match becomes a leaf whose offset is the match start
		// within the field value.
		if(groupcount == 0) {
			BaseParsedStringFieldData field = new BaseParsedStringFieldData(wholematch, matchoffset);
			field.addType(FieldType.UserDefined);
			return field;
		}
		// Groups that did not take part in the match are skipped, so list positions need not equal
		// group numbers and offsets are relative to the match start: for (a)|(b) on "xb" the list
		// holds only "b", at 0.
		List<BaseParsedStringFieldData> grpnodes = new ArrayList<>(groupcount);
		for(int group = 1; group <= groupcount; group++) {
			String grpval = matched.group(group);
			if(grpval != null) {
				BaseParsedStringFieldData field = new BaseParsedStringFieldData(grpval, matched.start(group) - matchoffset);
				field.addType(FieldType.UserDefined);
				grpnodes.add(field);
			}
		}
		field = new ParsedListStringFieldData<BaseParsedStringFieldData>(wholematch, matchoffset, grpnodes);
		field.addType(FieldType.UserDefined);
		return field;
	}

	/**
	 * Accepts the full type name exactly, or the short form in any case; a null type gives false.
	 */
	public static boolean isParserType(String type) {
		return "PatternizedAnonymousUsageDetector".equals(type) || "paud".equalsIgnoreCase(type);
	}
}

/*
 * Turns each regex match into user-defined fields. A pattern without groups yields one leaf for
 * the whole match. Otherwise the whole match becomes a list whose children are the groups that
 * took part, each offset from the start of the match.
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

/**
This parser will class-up anything that it recognizes.
*/
class PatternizedAnonymousUsageDetector
	extends PatternizedParser
{
	/**
	 * Holds the list field most recently built by createChild; the locals of the same name there
	 * shadow it.
	 */
	private ParsedListStringFieldData<BaseParsedStringFieldData> field;
	
	/**
	 * The full class name must match exactly; the short form "paud" matches in any case.
	 */
	public static boolean isParserType(String type) {
		if (	"PatternizedAnonymousUsageDetector".equals(type)
			||	"paud".equalsIgnoreCase(type)
		) {return true;}
		return false;
	}
	
	public PatternizedAnonymousUsageDetector(Properties props) {
		super(props);
	}

	@Override
	protected ParsedStringFieldData createChild(MatchResult matched) {
		final int matchoffset = matched.start();
		final String wholematch = matched.group();
		final int groupcount = matched.groupCount();
		if (groupcount == 0) {
			BaseParsedStringFieldData field = new BaseParsedStringFieldData(wholematch, matchoffset);
			field.addType(FieldType.UserDefined);
			return field;
		}
		
		List<BaseParsedStringFieldData> grpnodes = new ArrayList<BaseParsedStringFieldData>(groupcount);
		// Groups that did not take part return null and are skipped. For (a)(b)? matching "a" at
		// offset 10, only group 1 is kept, at offset 0, and the whole match sits at 10.
		for (int group = 1; group <= groupcount; group++) {
			String grpval = matched.group(group);
			if (grpval != null) {
				BaseParsedStringFieldData field = new BaseParsedStringFieldData(grpval
					, matched.start(group) - matchoffset
				);
				field.addType(FieldType.UserDefined);
				grpnodes.add(field);
			}
		}
		
		field = new ParsedListStringFieldData<BaseParsedStringFieldData>(wholematch, matchoffset, grpnodes);
		field.addType(FieldType.UserDefined);// whole
		return field;
	}



	@Override public ParserConfiguration getConfiguration() {
		return null;
	}
}

/*
 * A parser that is never offered automatically, since shouldParse refuses every field. When it is
 * chosen, parse returns a list field over the host with no children.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/////////////////////////////////////////////////////////////////////////////
public class NullParser implements BinaryParser
  {

  @Override
  public boolean shouldParse(BaseBinaryFieldFacade field)
    {
    return false;
    }

  @Override
  public String getName()
    {
    return TextFactory.getText("Parser.Null.name");
    }

  public static NullParser INSTANCE

          = new NullParser();

  @Override
  public FieldFacadeRelativeUID getIdentity()
    {
    return new FieldFacadeRelativeUID("null-parser");
    }

  @Override
  public ParsedBinaryFieldData parse(BinaryValueFieldData host)
          throws ParsingException
    {
    // No children are added, so the host is shown as one unsplit field.
    ListFieldFactory factory = new ListFieldFactory(host, null);
    return factory.createField();
    }

  @Override
  public ParserConfiguration getConfiguration()
    {
    return null;
    }
  }

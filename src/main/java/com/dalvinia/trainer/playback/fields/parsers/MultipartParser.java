/*
 * Splits a multipart message body into one field per part. The first line is read as the boundary,
 * without its line ending. For each part, HeaderParser reads the headers and a naming header
 * supplies the part name and optional filename. The bytes up to the next boundary form the value,
 * with the line break before the boundary trimmed. Parts with a filename become file uploads and
 * the others name/value pairs, all positioned relative to the part's header start. The loop stops
 * when "--" follows a boundary.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.parsing.HeaderParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.TerminationDetector;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.FileUploadFieldFactory;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/////////////////////////////////////////////////////////////////////////////
/**
 * Splits a multipart message body into its form fields and file uploads.
 */
public class MultipartParser implements BinaryParser
  {

  @Override
  public boolean shouldParse(BaseBinaryFieldFacade field)
    {
    // Accepts only message-body descendants that carry headers with a Content-Type whose base
    // value starts with "multipart/".
    if (!field.isDescendentOfType(FieldType.MessageBody))
      return false;
    if (!(field instanceof HeaderTaggedFieldFacade))
      return false;
    HeaderSet headers = ((HeaderTaggedFieldFacade) field).getHeaders();
    if (headers == null)
      return false;
    HeaderValueAttributesMap attributes = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
    if (attributes == null)
      return false;
    return attributes.getBaseValue().startsWith("multipart/");
    }

  @Override
  public ParsedBinaryFieldData parse(BinaryValueFieldData host)
          throws ParsingException
    {
    ListFieldFactory factory = new ListFieldFactory(host, null);

    factory.addType(FieldType.FormField);

    TerminationDetector detector = new TerminationDetector();
    boolean done = false;
    ByteBuffer buffer = host.getSliceOfValue();

    ByteArrayBuffer boundary_buffer = new ByteArrayBuffer();
    while (buffer.hasRemaining())
      {
      byte b = buffer.get();
      if (!detector.isTerminatorDetected(b))
        boundary_buffer.addByte(b);
      else
        {
        // When the detector marks the last byte as extra, the position steps back so that byte is
        // read again by the header parser.
        if (detector.isLastByteExtra())
          buffer.position(buffer.position() - 1);
        break;
        }
      }
    // Strips trailing CR (13) and LF (10), so a first line "--abc\r\n" gives the boundary "--abc".
    while ((boundary_buffer.getByte(boundary_buffer.getDataLength() - 1) == 13)
            || (boundary_buffer.getByte(boundary_buffer.getDataLength() - 1) == 10))
      boundary_buffer.removeByte();

    byte[] boundary = boundary_buffer.getByteArrayCopy();

    // The same detector is reused below for trimming, so its state from the first line is cleared.
    detector.reset();

    // The backing array is indexed with the same numbers as buffer positions.
    byte[] buffer_array = buffer.array();

    do
      {
      // Every offset given to the part factories is made relative to this start.
      int header_area_start = buffer.position();
      HeaderParser parser = new HeaderParser();

      parser.parseData(buffer);

      HeaderSetMap headers = parser.peekMap();

      // Choose either Content-Disposition or Content-ID or anything else
      // as the naming header.
      int name_header_index = headers.findHeaderIndex(HeaderID.CONTENT_DISPOSITION);
      if (name_header_index == -1)
        name_header_index = headers.findHeaderIndex(HeaderID.CONTENT_ID);
      // With neither header present, the first header names the part.
      if (name_header_index == -1)
        name_header_index = 0;

      // Name attributes.
      HeaderValueAttributesMap attributes_map = new HeaderValueAttributesMap(buffer_array,
              header_area_start + headers.getHeaderValueIndex(name_header_index),
              headers.getHeaderValueLength(name_header_index));
      // These starts are used as absolute indices into the body, like the fallback start, which is
      // why header_area_start is subtracted later.
      int part_name_start = attributes_map.getDetailValueStart("name");
      int part_name_length;
      if (part_name_start == -1)
        {
        // No "name" attribute, grab the value of the naming header.
        part_name_start = header_area_start + headers.getHeaderValueIndex(name_header_index);
        part_name_length = headers.getHeaderValueLength(name_header_index);
        }
      else
        part_name_length = attributes_map.getDetailValueLength("name");
      boolean has_filename = (attributes_map.getDetailValueStart("filename") >= 0);

      ConfigurableTerminationDetector boundary_detector = new ConfigurableTerminationDetector(boundary);

      // The value starts wherever the buffer position is left after the headers were parsed.
      int part_value_start = buffer.position();
      // Reads byte by byte until the whole boundary has been matched, leaving the position just
      // after it.
      while (!boundary_detector.isTerminated(buffer.get()))
        ;
      // Subtracting the boundary leaves the bytes before it. Example: value start 100, 6-byte
      // boundary and position 130 give a value length of 24.
      int part_value_length = (buffer.position() - boundary.length) - part_value_start;
      int part_length = (buffer.position() - boundary.length) - header_area_start;
      // Whitespace is not part of the value.
      detector.reset();
      // Walks back from the last byte before the boundary until the detector reports a terminator.
      // The post-decrement shrinks the length by one for each byte examined, so the trigger byte
      // is already excluded. One byte is added back when the detector marks it extra.
      while (!detector.isTerminatorDetected(buffer_array[part_value_start + part_value_length-- - 1]))
        ;
      if (detector.isLastByteExtra())
        part_value_length += 1;

      // A filename attribute of any value makes the part an upload.
      if (has_filename)
        {
        FileUploadFieldFactory upload_factory = factory.startFileUpload(header_area_start, part_length);
        upload_factory.setName(part_name_start - header_area_start, part_name_length);
        upload_factory.setValue(part_value_start - header_area_start, part_value_length);
        upload_factory.setFilename(attributes_map.getDetailValueStart("filename") - header_area_start,
                attributes_map.getDetailValueLength("filename"));
        upload_factory.createField();
        }
      else
        {
        NameValueFieldFactory nvp_factory = factory.startNameValuePair(header_area_start, part_length);
        nvp_factory.setName(part_name_start - header_area_start, part_name_length);
        nvp_factory.setValue(part_value_start - header_area_start, part_value_length);
        nvp_factory.createField();
        }

      // Right after a boundary, "--" marks the closing delimiter. Otherwise the line ending is
      // skipped so the next part's headers start cleanly.
      if (isContentDone(buffer))
        done = true;
      else
        consumeTerminators(buffer);
      } while (!done);

    return factory.createField();
    }

  /**
   * Rewinds by the number of bytes read when they are not "--", so a non-final boundary leaves the
   * position unchanged.
   */
  private boolean isContentDone(ByteBuffer buffer)
    {
    byte b = buffer.get();
    if (b != '-')
      {
      buffer.position(buffer.position() - 1);
      return false;
      }
    b = buffer.get();
    if (b != '-')
      {
      buffer.position(buffer.position() - 2);
      return false;
      }
    return true;
    }

  /**
   * Skips up to and including the line terminator, stepping back one byte if the detector marks it
   * extra.
   */
  private void consumeTerminators(ByteBuffer buffer)
    {
    TerminationDetector detector = new TerminationDetector();
    while (!detector.isTerminatorDetected(buffer.get()))
      ;
    if (detector.isLastByteExtra())
      buffer.position(buffer.position() - 1);
    }

  @Override
  public String getName()
    {
    return TextFactory.getText("Parser.Multipart.name");
    }

  @Override
  public FieldFacadeRelativeUID getIdentity()
    {
    return new FieldFacadeRelativeUID("Multipart");
    }

  @Override
  public String toString()
    {
    return super.toString();
    }

  @Override
  public ParserConfiguration getConfiguration()
    {
    return null;
    }

  /**
   * The class holds no fields, so one instance can serve every body.
   */
  public static final MultipartParser INSTANCE = new MultipartParser();
  }

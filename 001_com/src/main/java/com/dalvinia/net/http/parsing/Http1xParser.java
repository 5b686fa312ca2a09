/*
 * Reads an HTTP/1.x start line byte by byte, then passes every later byte to a parser for that
 * version, which subclasses build from the line. Until that delegate exists, bytes collect in
 * _buffer across calls while a termination detector decides where the line ends. From then on,
 * parsing and status calls are forwarded to the delegate. Subclasses supply createStartLine and
 * createParser, and both run once per message inside completeStartLine. reset returns the object
 * to line scanning so it can parse another message.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public abstract class Http1xParser implements HttpParser
{

  /**
   * Drops the delegate so the next parseData scans for a new start line. The collected bytes and
   * the detector state are cleared as well, so a half-read line is discarded.
   */
  public void reset()
  { if (_parser != null)
      _parser.reset();

    _parser = null;
    _buffer.clear();
    _term_detector.reset();
  }


  public void parseData(ByteBuffer buffer) throws ParsingException
  { if (_parser == null)
    { byte current_byte = 0;
      // If the buffer runs out before a terminator, the collected bytes stay in _buffer and
      // scanning resumes on the next call.
      while (buffer.remaining() > 0)
      { current_byte = buffer.get();
	boolean terminated = _term_detector.isTerminatorDetected(current_byte);
	if (terminated)
	  if (_buffer.getDataLength() >= 12)
	  { completeStartLine(current_byte);
	    // Stops at the end of the start line, because the bytes after it belong to the delegate
	    // just created.
	    break;
	  }
	  else
	  { _buffer.clear();
	    _term_detector.reset();
	  }
	else
	  // Collect the character.
	  _buffer.addByte(current_byte);
      }

      // Parse the rest of the data with the newly created parser.

      if (buffer.hasRemaining())
        _parser.parseData(buffer);
    }
    else
      _parser.parseData(buffer);
  }

  /**
   * Continues the parsing process after the start-line is complete.
   **/
  private void completeStartLine(byte first_byte) throws ParsingException
  {
    // The terminating byte counts as part of the line unless the detector reports it as extra. In
    // that case it is handed to the new parser as its first byte instead.
    if (!_term_detector.isLastByteExtra() &&
        !_term_detector.isDoubleTerminated())
      _buffer.addByte(first_byte);

    // Get a copy of the bytes in the array.
    _start_line_buffer = _buffer.getByteArrayCopy(_start_line_buffer);

    if (_debug_start_line)
      Debug.log.out("Http1xParser.completeStartLine() - start-line: '" + new String(_start_line_buffer) + "'");

    // The StartLine object is created once and refilled for later messages. The data length is
    // passed separately from the array.
    if (_start_line == null)
      _start_line = createStartLine(_start_line_buffer, _buffer.getDataLength());
    else
      _start_line.setBytes(_start_line_buffer, _buffer.getDataLength());

    if (_listener != null)
      _listener.startLineParsed(_start_line, _start_line_buffer,
                                _buffer.getDataLength());

    boolean last_byte_extra =
      _term_detector.isLastByteExtra() || _term_detector.isDoubleTerminated();
    if (last_byte_extra)
      _parser = createParser(_start_line, last_byte_extra, first_byte);
    else
      _parser = createParser(_start_line, false, (byte) 0);
    
    // The pool and listener are passed on only now, because the delegate did not exist when they
    // were set. The content-saving flag is applied by the subclasses inside createParser.
    _parser.setBodyParserPool(_body_parser_pool);
    _parser.setParserListener(_listener);
  }


  public void finish()
  { if (_parser != null)
      _parser.finish();
  }

  protected abstract HttpParser createParser(StartLine start_line, boolean initial_byte_present, byte first_byte) throws ParsingException;

  protected abstract StartLine createStartLine(byte[] buffer, int length);


  public boolean isStartLineComplete()
  { if (_parser == null)
      return false;
    else
      return true;
  }
  

  public boolean isHeaderComplete()
  { if (_parser == null)
      return false;
    else
      return _parser.isHeaderComplete();
  }


  public boolean isComplete()
  { if (_parser == null)
      return false;
    else
      return _parser.isComplete();
  }


  public void setContentSavingEnabled(boolean save)
  { _save_content = save;

    if (_parser != null)
      _parser.setContentSavingEnabled(save);
  }


  public boolean isContentSavingEnabled()
  { return _save_content;
  }


  public void setParserListener(ParserListener listener)
  { _listener = listener;

    if (_parser != null) 
      _parser.setParserListener(_listener);
  }

  /**
   * Returns -1 until the start line is complete.
   */
  public int estimateRemainingBytes()
  { if (_parser == null)
      return -1;
    else
      return _parser.estimateRemainingBytes();
  }

  public void setBodyParserPool(BodyParserPool body_parser_pool)
  { _body_parser_pool = body_parser_pool;
  }

  private byte[] _start_line_buffer = null;
  private StartLine _start_line = null;
  private HttpParser _parser = null;
  private ByteArrayBuffer _buffer = new ByteArrayBuffer(200);
  private TerminationDetector _term_detector = new TerminationDetector();
  private boolean _save_content = true;
  private ParserListener _listener = null;
  protected BodyParserPool _body_parser_pool = null;

  public static boolean _debug_start_line = 
    DebugProperties.getDebugState("Http1xParser.show_start_line");

}

/*
 * Decodes a data source's bytes into characters and, for a region-replacing source, records where
 * each replaced byte range lands in the decoded text; it also maps a text selection back to a byte
 * offset and length. Both paths take the charset from a byte-order mark if the storage buffer has
 * one, else from the storage's own charset, and replace bad input. decode() and
 * measureBinaryRegion() share the charset, buffer and coder fields as scratch state, so their
 * calls must not overlap; the getters read what the last call left.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.io.BOMReader;
import com.dalvinia.plugin.wpicore.resource.ByteBufferStorage;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;

class RegionReader
{
  /**
   * Size of the scratch byte buffer that measureEncodedSize() encodes into; it bounds the bytes
   * per pass, not the size that can be measured.
   */
  private static int TEMPORARY_BUFFER_SIZE = 2048;

  private final ByteBufferStorage _storage;
  private final RegionReplacerDataSource _datasource;
  /**
   * One entry per replacement, in the order getReplacements() returns them; stays null without a
   * replacing data source or before decode().
   */
  private List<AnnotationAssignment> _annotations;
  private ByteBuffer _input_buffer;
  private Charset _charset;
  /**
   * Decoded output during decode(), flipped for reading at the end; during measureBinaryRegion()
   * it briefly holds the document text as encoder input.
   */
  private CharBuffer _decoded;
  private CharsetDecoder _decoder;
  private CharsetEncoder _encoder;

  public RegionReader(final String name, final IConstantRegionReplacerDataSource ds, final String encoding)
  {
    // The storage holds the base source's bytes; replaced regions are tracked only through
    // _datasource.
    this._storage = new ByteBufferStorage(name, ds.getBaseSource().getValue(), encoding);
    this._datasource = (RegionReplacerDataSource)ds;
  }

  public RegionReader(final String name, final ConstantDataSource ds, final String encoding)
  {
    this._storage = new ByteBufferStorage(name, ds.getValue(), encoding);
    this._datasource = null;
  }

  public ByteBufferStorage getStorage()
  {
    return _storage;
  }

  private void init()
  {
    // A mark's charset overrides the storage encoding.
    final BOMReader.BOM bom = BOMReader.readBom(this._input_buffer);
    if (bom != null) {
      this._charset = bom.getCharset();
    } else {
      this._charset = this._storage.getCharsetInstance();
    }
    this._decoder = this._charset.newDecoder().
      onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    // Capacity is the decoder's average chars per byte times the input size plus 50, e.g. 1,000
    // bytes at 1.0 gives 1,050; processDecodingResult() grows it on overflow.
    this._decoded = CharBuffer.allocate(50 + (int)Math.ceil(this._decoder.averageCharsPerByte() * this._input_buffer.remaining()));
    if (bom != null) {
      // The mark is kept as U+FEFF at decoded position 0, so annotation offsets count it.
      this._decoded.put('\ufeff');
    }
  }

  public IRegion measureBinaryRegion(final ITextSelection selection, final IDocument document)
  {
    BOMReader.BOM bom = BOMReader.readBom(this._storage.getBuffer());
    if (bom != null) {
      this._charset = bom.getCharset();
    } else {
      this._charset = this._storage.getCharsetInstance();
    }
    this._encoder = this._charset.newEncoder().
      onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    this._input_buffer = ByteBuffer.allocate(TEMPORARY_BUFFER_SIZE);

    // The adapter exposes the document as a CharSequence; limiting it at the selection start makes
    // the first count the selection's byte offset.
    this._decoded = CharBuffer.wrap((CharSequence)new FindReplaceDocumentAdapter(document));
    this._decoded.limit(selection.getOffset());
    final int startSize = measureEncodedSize();

    // the encoder continues from the selection start, so this measures the selection itself
    this._decoded.limit(selection.getOffset() + selection.getLength());
    // Reset clears the state left by the first flush; the char position stays at the selection
    // start.
    this._encoder.reset();
    final int endSize = measureEncodedSize();

    // Only _charset is kept, for getCharset().
    this._decoded = null;
    this._input_buffer = null;
    this._encoder = null;

    // Byte offset and byte length of the selection in the encoded text.
    return new Region(startSize, endSize);
  }

  public void decode()
  {
    this._input_buffer = this._storage.getBuffer().slice();
    init();

    if (this._datasource != null) {
      final int limit = this._input_buffer.limit();

      // go through the replacements and decode piece by piece
      final Collection<RegionReplacerDataSource.Replacement> repls = this._datasource.getReplacements();
      this._annotations = new ArrayList<AnnotationAssignment>(repls.size());

      for (final RegionReplacerDataSource.Replacement repl : repls) {
        // until the begin of the replacement - that's the region to decode
        this._input_buffer.limit(repl.getOffset());
        // With endOfInput false, a multi-byte sequence cut by the limit stays in the input and is
        // decoded by the next pass.
        decodeRegion();

        // record the decoded position of the start of the replacement
        final int decodedOffset = this._decoded.position();

        // proceed to end of replacement
        this._input_buffer.limit(repl.getOffset() + repl.getLength());
        decodeRegion();

        // record the difference between "start of the replacement" and "end of the replacement"
        final int decodedLength = this._decoded.position() - decodedOffset;

        this._annotations.add(new AnnotationAssignment(repl, decodedOffset, decodedLength));
      }

      // proceed to end of datasource
      this._input_buffer.limit(limit);
    }

    // now let's decode the rest of the seqdatasource
    finishDecode();
    // Flip so callers read from position 0 up to the decoded length.
    this._decoded.flip();
    this._input_buffer = null;
  }

  /**
   * Counts the bytes the encoder produces for _decoded from its position to its limit and discards
   * them; each pass refills the 2048-byte scratch buffer, so 5,000 bytes take passes of 2048, 2048
   * and 904, and flushing adds any bytes the encoder still held.
   */
  private int measureEncodedSize()
  {
    int size = 0;
    CoderResult retval;
    do 
    {
      this._input_buffer.clear();
      retval = this._encoder.encode(this._decoded, this._input_buffer, true);
      this._input_buffer.flip();

      size += this._input_buffer.remaining(); // just count it

    } while (retval.isOverflow());
    assert(retval.isUnderflow());

    do 
    {
      // causes a flush into the buffer
      this._input_buffer.clear();
      retval = this._encoder.flush(this._input_buffer);
      this._input_buffer.flip();

      size += this._input_buffer.remaining(); // just count it

    } while (retval.isOverflow());
    assert(retval.isUnderflow());

    return size;
  }

  private void decodeRegion()
  {
    // Repeats while output overflowed and was grown; underflow ends it.
    while (processDecodingResult(this._decoder.decode(this._input_buffer, this._decoded, false))) { }
  }

  private void finishDecode()
  {
    while (processDecodingResult(this._decoder.decode(this._input_buffer, this._decoded, true))) { }
    // Flushing after the final decode writes any chars the decoder still holds.
    while (processDecodingResult(this._decoder.flush(this._decoded))) { }
  }

  /**
   * Returns true to retry after growing _decoded on overflow, false on underflow; malformed or
   * unmappable results do not come back because the decoder replaces them.
   */
  private boolean processDecodingResult(final CoderResult result)
  {
    if (result.isOverflow()) {
      final int remaining = this._input_buffer.remaining();
      // grow by the estimated output of the remaining input, at least 100 characters
      final int estimate = (int)Math.ceil(this._decoder.averageCharsPerByte() * remaining);
      // E.g. capacity 1,050 with 300 bytes left at 1.0 chars per byte grows to 1,350; with 40
      // bytes left it grows by the 100 minimum to 1,150.
      final int capacity = this._decoded.capacity() + Math.max(100, estimate);
      final CharBuffer cb = CharBuffer.allocate(capacity);

      // The copied chars leave the new buffer's position after them, so decoding appends.
      this._decoded.flip();
      cb.put(this._decoded);
      this._decoded = cb;
      return true;
    }
    assert(result.isUnderflow());
    return false;
  }

  public Charset getCharset() {
    // An auto-detecting decoder may report a charset other than the one chosen; before any decode
    // or measure this returns null.
    if (this._decoder != null && this._decoder.isAutoDetecting() && this._decoder.isCharsetDetected()) {
      final Charset charset = this._decoder.detectedCharset();
      if (charset != null) {
        return charset;
      }
    }
    return this._charset;
  }

  public CharBuffer getDecodedContent() {
    // Null unless decode() ran after the last measureBinaryRegion().
    return this._decoded;
  }

  public List<AnnotationAssignment> getAnnotations() {
    return this._annotations;
  }
}

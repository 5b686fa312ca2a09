package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects fixed text and datasources in append order and builds one datasource that concatenates
 * them. Consecutive chars and strings merge into a single fixed-value segment.
 */
class DatasourceBuilder {

  public DatasourceBuilder(DataSourceInitializer dsinit) {
    _dsinit = dsinit;
  }

  private void finishBuffer() {
    // called before adding a datasource to lists, finishing
    // any text in our buffer to a static value source.

    if (_buffer == null) {
      return;
    }

    _sources.add(new FixedValueSource(_dsinit, _buffer.toString(), _charset));
    _buffer = null;
  }

  public void append(DataSource source) {
    if (source == null) {
      throw new NullPointerException("source");
    }

    // Flush pending text first so it stays ahead of this source. For example, append("a"),
    // append(ds), append('b') gives the segments [fixed "a", ds, fixed "b"].
    finishBuffer();
    _sources.add(source);
  }

  public void append(char c) {
    if (_buffer == null) {
      _buffer = new StringBuilder();
    }

    _buffer.append(c);
  }

  public void append(String str) {
    if (_buffer == null) {
      _buffer = new StringBuilder(str);
    } else {
      _buffer.append(str);
    }
  }

  public DataSource build() {
    // is normally a result of a producer being done producing output,
    // so that the final buffer segment will be appended.
    finishBuffer();
    return new ConcatenatingDataSource<>(_dsinit, _sources);
  }

  private final List<DataSource> _sources = new ArrayList<>();
  private StringBuilder _buffer;
  /**
   * Every fixed text segment is encoded as UTF-8.
   */
  private final Charset _charset = Charset.forName("UTF-8");
  private final DataSourceInitializer _dsinit;

}

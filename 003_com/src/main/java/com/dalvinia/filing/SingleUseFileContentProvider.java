package com.dalvinia.filing;

import java.util.Collections;
import java.util.Map;

/**
 * A content provider intended to be used only once.  Getting content removes it from the provider.
 */
class SingleUseFileContentProvider extends FileContentProvider {

  public SingleUseFileContentProvider(final Map<String, byte[]> content) {
    super(Collections.synchronizedMap(content));
  }

  @Override
  public byte[] getContent(final String filename) {
    return _content.remove(filename); // prevents additional hard ref to byte[] so it can be gc'd as soon as possible
  }

}

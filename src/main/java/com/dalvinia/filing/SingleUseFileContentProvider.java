package com.dalvinia.filing;

import com.aldelix.util.ByteArrayUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Contains the necessary data for a bone fide config-file that can be used once
 * before the contents are lost.
 */
class SingleUseFileContentProvider extends FileContentProvider
  {
    /**
     * Wraps the given content in a synchronized map.
     * @param content The file contents keyed by file name
     */
    public SingleUseFileContentProvider
      (
        Map<String, byte[]> content
      )
      {
        super(Collections.synchronizedMap(content));
      }

    @Override
    public byte[] getContent
      (
        String file_name
      )
      {
        if ("".equals(file_name))
          {return ByteArrayUtils.EMPTY_DATA;}
        return _content.remove(file_name);
      }
  }

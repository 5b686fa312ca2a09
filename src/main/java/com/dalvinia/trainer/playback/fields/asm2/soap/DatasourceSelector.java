/*
 * Chooses where a field's value comes from when chains are built: CONFIGURED uses the field's
 * current source and honours hide_parent_encoding, while RECORDED uses the recorded source and
 * ignores that flag.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.FieldFacade;

enum DatasourceSelector {

  CONFIGURED {
    @Override
    public DataSource<Http> getSource(FieldFacade ff,
        boolean hide_parent_encoding) {
      return ff.getCurrentSource(hide_parent_encoding);
    }
  },

  RECORDED {
    @Override
    public DataSource<Http> getSource(FieldFacade ff, boolean hide_parent_encoding) {
      return ff.getRecordedSource();
    }
  };

  public abstract DataSource<Http> getSource(FieldFacade ff,
      boolean hide_parent_encoding);

}

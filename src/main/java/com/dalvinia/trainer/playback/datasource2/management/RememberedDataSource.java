package com.dalvinia.trainer.playback.datasource2.management;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

/**
 * Captures a transaction's request data source at construction, so restore can later put that
 * exact source back.
 */
public class RememberedDataSource {
  public RememberedDataSource(final HttpTransaction txn) {
    _txn = txn; 
    // Must be constructed before the transaction's source is replaced, or it captures the new one.
    _datasource = txn.getRequestDataSource(); 
  }
  
  public void restore() {
    _txn.setRequestDataSource(_datasource); 
  }

  private final HttpTransaction _txn; 
  private final RequestDataSource _datasource; 
}

/*
 * Holds a page id and a URL id as a pair of unchanging values.
 */
package com.dalvinia.trainer.playback;

class HandlerId
{
  public HandlerId(int page_id,int url_id)
  {
    _page_id = page_id;
    _url_id = url_id;
  }
  
  final int _page_id;
  final int _url_id;
}

package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

/**
 * A transaction source whose request is offered as fields.
 */
public interface RequestSource extends TransactionSource
{
    HttpRequestFieldFacade getRequest();
}

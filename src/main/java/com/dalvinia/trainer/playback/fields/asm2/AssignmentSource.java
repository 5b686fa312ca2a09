package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;

/**
 * A transaction whose response may hold the value of a field of a later request.
 */
public interface AssignmentSource extends RequestSource
{
    HttpResponse getResponse();
}

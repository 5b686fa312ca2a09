/*
 * Validates the reply to one step of an NTLM handshake, and passes only when the replayed response
 * status is 401. On failure the localized message names both the replayed status code and the
 * recorded one.
 */
package com.dalvinia.net.http.validator;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.NtlmActor;

import java.io.Serializable;

/**
 * Validates an NTLM authentication handshake step, which is expected
 * to answer with a 401 status.
 */
public class Ntlm2StatusValidator extends StatusValidator implements HttpValidator, NtlmActor, Serializable
{
   public String validate(HttpTransaction tran, UserState state, HttpResponse resp)
   {
      String err = null;
      // Unlike the inherited comparison, the recorded status plays no part in the pass decision;
      // it is used only in the message.
      if (resp.getStatusLine().getStatusCode() == 401)
      {
         err = null;
      }
      else
      {
         err = TextFactory.getText("Ntlm2StatusValidator.ntlm_message",
                                   Integer.toString(resp.getStatusLine().getStatusCode()),
                                   Integer.toString(tran.getResponse().getStatusLine().getStatusCode()));
      }

      return err;
   }

   public CharSequence getDescription()
   {
      return TextFactory.getText("Ntlm2StatusValidator.description");
   }

   static final long serialVersionUID = -5054915255025466313L;
}

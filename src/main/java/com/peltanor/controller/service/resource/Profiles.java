/*
 * Answers a REST GET with a JSON list of the load profile names held by the first repository. When
 * there is no repository, the list is empty.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@RolesAllowed({"user"})
@Path("profiles")
public class Profiles {
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response list() {
      List<String> ret = new ArrayList<String>();
      // The size check stops get(0) from failing when no repository exists.
      if( RepositoryManager.getInstance().getRepositoryList().size() > 0) {
         Repository repository = (Repository) RepositoryManager.getInstance().getRepositoryList().get(0);
         // The raw-list cast lets the untyped profile list be read as LoadProfile objects.
         for( LoadProfile d : (List<LoadProfile>) (List) repository.getProfileList()) {
            ret.add(d.getName());
         }
      }
      return Response.status(Response.Status.OK).entity(ret).build();
   }
}

package com.peltanor.controller.service.resource;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.DebugProperties;
import com.peltanor.controller.client.JsonSerializableSampleWrapper;
import com.dalvinia.datamodel.metrics.ISample;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("metrics")
@RolesAllowed({"user"})
public class MetricsService {
   protected static boolean _debug_updates = DebugProperties.getDebugState("Metrics.updates");
   
   @GET
   @Path("/summarySetId")
   public Response getSummarySetId() {
      int ret = LoadtestController.getInstance().getTestResult().getDefinition().getTestSummaryDefinition().getSetId();
      return Response.status(Response.Status.OK).entity(ret).build();
   }
   
   @GET
   @Path("/set/{setId}/latest")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getLatestSample(@PathParam("setId") Integer setId) {
      // Always answers with the last sample of the requested set. That set must exist in the
      // current test result.
      ISample sample = LoadtestController.getInstance().getTestResult().getMetricSetMap().getSet(setId).getLastSample();
      return Response.status(Response.Status.OK).entity(toJsonSerializableSampleWrapper(sample)).build();
   }

   // Metrics are read from index 0 upward until getMetric throws. Any exception ends the list, so
   // a null sample or one that throws at index 0 yields an empty array.
   public static JsonSerializableSampleWrapper toJsonSerializableSampleWrapper(ISample sample) {
      List metrics = new ArrayList();
      boolean valid_index = true;
      // collect metrics until the sample rejects an index
      for( int i = 0; valid_index; ++i) {
         try {
            Object metric = sample.getMetric(i);
            metrics.add(metric);
         } catch( Exception e) {
            valid_index = false;
         }
      }      
      JsonSerializableSampleWrapper ret = new JsonSerializableSampleWrapper();
      ret.setMetrics(metrics.toArray());
      return ret;
   }
   
   
}

package com.peltanor.controller.service.resource;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.DebugProperties;
import com.peltanor.controller.client.JsonSerializableSampleWrapper;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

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
      LoadtestResult result = LoadtestController.getInstance().getTestResult();
      if (result == null) // no test has run yet
         return Response.status(Response.Status.NOT_FOUND).build();
      int ret = result.getDefinition().getTestSummaryDefinition().getSetId();
      return Response.status(Response.Status.OK).entity(ret).build();
   }
   
   @GET
   @Path("/set/{setId}/latest")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getLatestSample(@PathParam("setId") Integer setId) {
      // Answers with the last sample of the requested set, or 404 while the current test result
      // (if any) has no such set.
      LoadtestResult result = LoadtestController.getInstance().getTestResult();
      IMetricSet set = result == null ? null : result.getMetricSetMap().getSet(setId);
      if (set == null)
         return Response.status(Response.Status.NOT_FOUND).build();
      ISample sample = set.getLastSample();
      return Response.status(Response.Status.OK).entity(toJsonSerializableSampleWrapper(sample)).build();
   }

   // getMetric answers null past the end, so the metrics are read from a copy of the sample with
   // an end marker added after its last metric. A null sample yields an empty array.
   public static JsonSerializableSampleWrapper toJsonSerializableSampleWrapper(ISample sample) {
      List metrics = new ArrayList();
      if (sample != null) {
         ISample copy = sample.shallowCopy();
         copy.expand(END_OF_SAMPLE);
         for( int i = 0; copy.getMetric(i) != END_OF_SAMPLE; ++i)
            metrics.add(copy.getMetric(i));
      }
      JsonSerializableSampleWrapper ret = new JsonSerializableSampleWrapper();
      ret.setMetrics(metrics.toArray());
      return ret;
   }
   
   private static final Object END_OF_SAMPLE = new Object();
}

package com.peltanor.controller.service;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.HeadlessControllerLauncher;
import com.peltanor.controller.client.ControllerClient;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.client.SecurityConfiguration;
import com.peltanor.controller.service.resource.MetricsService;
import com.peltanor.controller.service.resource.Profiles;
import com.peltanor.controller.service.resource.RepositoryCreationJob;
import com.peltanor.controller.service.resource.events.EventSubscription;
import com.peltanor.controller.service.resource.events.EventType;
import com.peltanor.controller.service.resource.events.SubscriptionManager;
import com.peltanor.controller.service.resource.events.SubscriptionsResolver;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestConfiguration;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Priorities;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Providers;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;

/**
 * The web service of the headless controller, served by the WebServiceHub under /controller/.
 * It is both the Jersey application (it registers the JSON provider, the role checks, the SSE
 * support and the metrics and profiles resources) and the root resource with the routes that the
 * ControllerClient calls. Roles come from the SecurityConfiguration for the user name that was
 * given to POST session; ping, session and security/roles are open to all, POST security and stop
 * need the "admin" role and the other routes the "user" role.
 */
@Path("")
@RolesAllowed({SecurityConfiguration.ROLE_USER})
public class ControllerService extends ResourceConfig
{
    public ControllerService()
    {
        register(JacksonJsonProvider.class);
        register(RolesAllowedDynamicFeature.class);
        register(SessionSecurityFilter.class);
        register(SseFeature.class);
        register(SubscriptionsResolver.class);
        register(MetricsService.class);
        register(Profiles.class);
        register(this);
    }

    @GET
    @Path("ping")
    @PermitAll
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> ping()
    {
        Map<String, String> response = new HashMap<String, String>();
        response.put(ControllerClient.PING_RESPONSE_KEY, ControllerClient.PING_RESPONSE);
        return response;
    }

    @POST
    @Path("session")
    @PermitAll
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean login(@QueryParam("username") String username, @Context HttpServletRequest request)
    {
        if (username == null || username.isEmpty())
            return false;
        request.getSession(true).setAttribute(SESSION_USERNAME, username);
        return true;
    }

    @GET
    @Path("security/roles")
    @PermitAll
    @Produces(MediaType.APPLICATION_JSON)
    public String[] getRoles(@Context HttpServletRequest request)
    {
        return SecurityConfiguration.getInstance().getRoles(getUsername(request));
    }

    @POST
    @Path("security")
    @RolesAllowed({SecurityConfiguration.ROLE_ADMIN})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean setSecurityConfiguration(SecurityConfiguration config)
    {
        if (config == null)
            return false;
        SecurityConfiguration.setInstance(config);
        return true;
    }

    @GET
    @Path("status")
    @Produces(MediaType.APPLICATION_JSON)
    public ControllerStatus getStatus()
    {
        return HeadlessController.getInstance().getStatus();
    }

    @GET
    @Path("testconfig")
    @Produces(MediaType.APPLICATION_JSON)
    public HeadlessControllerTestConfiguration getTestConfiguration()
    {
        return HeadlessController.getInstance().getTestConfiguration();
    }

    @POST
    @Path("testconfig/run")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean runTestConfiguration(HeadlessControllerTestConfiguration config)
    {
        if (config == null)
            return false;
        return HeadlessController.getInstance().runTestConfiguration(config);
    }

    @POST
    @Path("config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean setConfiguration(ControllerConfiguration config)
    {
        if (config == null)
            return false;
        return HeadlessController.getInstance().setConfiguration(config);
    }

    /**
     * Ends the headless controller process started by the HeadlessControllerLauncher.
     */
    @POST
    @Path("stop")
    @RolesAllowed({SecurityConfiguration.ROLE_ADMIN})
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean stop()
    {
        return HeadlessControllerLauncher.requestStop();
    }

    /**
     * Starts building and uploading the repository in the background and answers with the id to
     * ask for its status, or with 400 and the reason when the request can not be built.
     */
    @POST
    @Path("repository/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    public Response createRepository(RepositoryCreationRequest request)
    {
        if (request == null || request.getRepositoryName() == null || request.getRepositoryName().isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("A repository name is required").build();
        if (request.getUrls() == null || request.getUrls().length == 0)
            return Response.status(Response.Status.BAD_REQUEST).entity("At least one URL is required").build();

        String id = UUID.randomUUID().toString();
        RepositoryCreationJob job = new RepositoryCreationJob(request);
        job.getStatus().setRequestId(id);
        _repository_jobs.put(id, job);
        new Thread(job, "RepositoryCreationJob " + id).start();
        return Response.ok(id).build();
    }

    @GET
    @Path("repository/create/status/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryCreationStatus(@PathParam("id") String id)
    {
        RepositoryCreationJob job = _repository_jobs.get(id);
        if (job == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        return Response.ok(job.getStatus()).build();
    }

    /**
     * Opens a subscription to the given event types; the answer is its id. The events are then
     * read from GET events/{id}.
     */
    @POST
    @Path("events")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    public String subscribe(Set<EventType> events, @Context Providers providers)
    {
        EventSubscription subscription = getSubscriptions(providers).create();
        subscription.setEvents(events == null ? new HashSet<EventType>() : events);
        return subscription.getId();
    }

    @PUT
    @Path("events/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changeSubscription(@PathParam("id") String id, Set<EventType> events, @Context Providers providers)
    {
        EventSubscription subscription = getSubscriptions(providers).get(id);
        if (subscription == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        subscription.setEvents(events == null ? new HashSet<EventType>() : events);
        return Response.noContent().build();
    }

    @GET
    @Path("events/{id}")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    public Response getEvents(@PathParam("id") String id, @Context Providers providers)
    {
        EventSubscription subscription = getSubscriptions(providers).get(id);
        if (subscription == null)
            return Response.status(Response.Status.NOT_FOUND).build();
        EventOutput output = new EventOutput();
        subscription.setEventOutput(output);
        return Response.ok(output).build();
    }

    private static SubscriptionManager getSubscriptions(Providers providers)
    {
        return providers.getContextResolver(SubscriptionManager.class, MediaType.WILDCARD_TYPE).getContext(SubscriptionManager.class);
    }

    static String getUsername(HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(SESSION_USERNAME);
    }

    /**
     * Gives each request the security context of the user of its session; the roles are looked up
     * in the current SecurityConfiguration.
     */
    @Priority(Priorities.AUTHENTICATION)
    public static class SessionSecurityFilter implements ContainerRequestFilter
    {
        @Context
        private HttpServletRequest _request;

        @Override
        public void filter(ContainerRequestContext context)
        {
            final String username = getUsername(_request);
            final boolean secure = context.getSecurityContext().isSecure();
            context.setSecurityContext(new SecurityContext()
            {
                public Principal getUserPrincipal()
                {
                    return username == null ? null : new Principal()
                    {
                        public String getName()
                        {
                            return username;
                        }
                    };
                }

                public boolean isUserInRole(String role)
                {
                    return SecurityConfiguration.getInstance().isUserInRole(username, role);
                }

                public boolean isSecure()
                {
                    return secure;
                }

                public String getAuthenticationScheme()
                {
                    return null;
                }
            });
        }
    }

    private final Map<String, RepositoryCreationJob> _repository_jobs = new ConcurrentHashMap<String, RepositoryCreationJob>();

    public static final String SESSION_USERNAME = "username";
}

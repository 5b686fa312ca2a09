package com.peltanor.controller.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltanor.controller.client.ControllerClient;
import com.peltanor.controller.client.ControllerClientException;
import com.peltanor.controller.client.SecurityConfiguration;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;
import com.peltanor.portal.common.database.controller.RepositoryCreationStatus;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The controller web service as the ControllerClient uses it: served under /controller the way
 * the WebServiceHub mounts it, with the roles of the session user.
 */
public class ControllerServiceTest
{
    @Before
    public void startServer() throws Exception
    {
        SecurityConfiguration.setInstance(null);
        _server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/controller");
        context.addServlet(new ServletHolder(new ServletContainer(new ControllerService())), "/*");
        _server.setHandler(context);
        _server.start();
        int port = ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
        _client = ControllerClient.forEndpoint(new URL("http://localhost:" + port), null, null, null, null);
    }

    @After
    public void stopServer() throws Exception
    {
        _server.stop();
        SecurityConfiguration.setInstance(null);
    }

    @Test
    public void repositoryCreationIsStartedOrRefused() throws Exception
    {
        assertTrue(_client.ping());
        assertLoginRequired();
        assertTrue(_client.authenticate("anyone"));

        RepositoryCreationRequest request = RepositoryCreationRequest.createDemo6Example();
        request.setUrls(new String[0]);
        try
        {
            _client.sendRepositoryCreationRequest(request);
            fail("a request without URLs is refused");
        }
        catch (ControllerClientException e)
        {
            assertEquals("At least one URL is required", e.getMessage());
        }

        String id = _client.sendRepositoryCreationRequest(RepositoryCreationRequest.createDemo6Example());
        assertNotNull(id);
        RepositoryCreationStatus status = _client.getRepositoryCreationStatus(id);
        assertEquals(id, status.getRequestId());
        try
        {
            _client.getRepositoryCreationStatus("unknown");
            fail("an unknown id has no status");
        }
        catch (ControllerClientException expected)
        {
        }
    }

    @Test
    public void rolesFollowTheSecurityConfiguration() throws Exception
    {
        // by default every user name has every role
        assertTrue(_client.authenticate("anyone"));
        String[] roles = _client.getRoles();
        Arrays.sort(roles);
        assertArrayEquals(SecurityConfiguration.ALL_ROLES, roles);

        SecurityConfiguration config = new SecurityConfiguration(false);
        config.addUser("bob & co", new String[] {SecurityConfiguration.ROLE_USER});
        config.addUser("root", SecurityConfiguration.ALL_ROLES);
        assertTrue(_client.setSecurityConfiguration(config));

        assertEquals(0, _client.getRoles().length);
        assertLoginRequired();
        assertFalse(_client.authenticate(""));

        assertTrue(_client.authenticate("bob & co"));
        assertArrayEquals(new String[] {SecurityConfiguration.ROLE_USER}, _client.getRoles());
        assertNotNull(_client.sendRepositoryCreationRequest(RepositoryCreationRequest.createDemo6Example()));
        try
        {
            _client.setSecurityConfiguration(new SecurityConfiguration());
            fail("only an admin may change the security configuration");
        }
        catch (ControllerClientException expected)
        {
        }

        assertTrue(_client.authenticate("root"));
        assertTrue(_client.setSecurityConfiguration(new SecurityConfiguration(false, SecurityConfiguration.ALL_ROLES)));
    }

    @Test
    public void anEmptyRolesReplyGivesNoRole() throws Exception
    {
        HttpServer roles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        roles.createContext("/controller/security/roles", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        roles.start();
        try
        {
            ControllerClient client = ControllerClient.forEndpoint(new URL("http://127.0.0.1:" + roles.getAddress().getPort()), null, null, null, null);
            assertFalse(client.userHasRole(SecurityConfiguration.ROLE_USER));
        }
        finally
        {
            roles.stop(0);
        }
    }

    private void assertLoginRequired()
    {
        try
        {
            _client.sendRepositoryCreationRequest(RepositoryCreationRequest.createDemo6Example());
            fail("a request without a user in the user role is refused");
        }
        catch (ControllerClientException e)
        {
            assertEquals("Request failed: login required", e.getMessage());
        }
    }

    private Server _server;
    private ControllerClient _client;
}

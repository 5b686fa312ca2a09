/*
 * Serves the dashboard's JSON API under /api/v1/results/{testId}/{endpoint} by looking up a load
 * test result and turning it into a response object through a shared MetricsTransformer. Each
 * request splits the path into a test id and an endpoint, picks the stored result for that id (or
 * the global one when the id is empty), routes the endpoint to one transformer call and writes the
 * result as JSON with Jackson. The handler must be set up with initialize() before register() can
 * attach it to the WebServiceHub. All failures, including bad numbers and transformer exceptions,
 * are answered as a JSON ErrorResponseDTO through sendError.
 */
package com.peltanor.wptwebservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.util.Debug;
import com.peltanor.metrics.MetricsTransformer;
import com.peltanor.metrics.dto.ErrorResponseDTO;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * REST API handler for embedded dashboard metrics.
 * Routes: /api/v1/results/{testId}/{endpoint}
 *
 * Provides the endpoints used by the dashboard.
 * All endpoints are under /api/v1/results/{testId}/ path prefix.
 */
public class EmbeddedMetricsHandler extends AbstractHandler
{
    /**
     * Set once by initialize(); until then getInstance() returns null and register() does nothing.
     */
    private static EmbeddedMetricsHandler INSTANCE;

    // Created lazily on first use
    private Object metricsTransformer;
    private Object objectMapper;

    /**
     * Synchronized on the handler, so concurrent requests share one transformer, created on the
     * first call that needs it.
     */
    private synchronized MetricsTransformer getMetricsTransformer()
    {
        if (metricsTransformer == null)
        {
            metricsTransformer = new MetricsTransformer();
        }
        return (MetricsTransformer) metricsTransformer;
    }

    /**
     * Same lazy, locked creation as the transformer; sendError also uses this mapper, so error
     * bodies and normal responses are serialized the same way.
     */
    private synchronized ObjectMapper getObjectMapper()
    {
        if (objectMapper == null)
        {
            objectMapper = new ObjectMapper();
        }
        return (ObjectMapper) objectMapper;
    }

    /**
     * Get the singleton instance of EmbeddedMetricsHandler
     */
    public static EmbeddedMetricsHandler getInstance()
    {
        return INSTANCE;
    }

    /**
     * Initialize the handler
     */
    public static synchronized void initialize()
    {
        // Later calls keep the first instance, so the handler registered with the hub stays the
        // one requests reach.
        if (INSTANCE == null)
        {
            INSTANCE = new EmbeddedMetricsHandler();
            Debug.log.out("EmbeddedMetricsHandler: Initialized");
        }
    }

    /**
     * Register with WebServiceHub
     */
    public static void register()
    {
        WebServiceHub hub = WebServiceHub.getInstance();
        // Both the hub and the instance must exist, so initialize() has to run before this;
        // otherwise the call quietly registers nothing.
        if (hub != null && INSTANCE != null)
        {
            hub.addHandler(INSTANCE);
            Debug.log.out("EmbeddedMetricsHandler: Registered with WebServiceHub");
        }
    }

    /**
     * Steps run in a fixed order: path filter, CORS headers, preflight, path split, result lookup,
     * routing, then serialization. Every early exit marks the request handled so no later handler
     * writes to it.
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException
    {
        // Only handle /api/v1/results/ paths
        if (!target.startsWith("/api/v1/results/"))
        {
            return;
        }

        // Set CORS headers
        response.setHeader("Access-Control-Allow-Origin", "*");
        // Set before any branch, so preflight replies, errors and normal JSON replies all carry
        // the same CORS headers.
        response.setHeader("Access-Control-Allow-Methods", "GET, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");

        // Handle OPTIONS preflight
        if ("OPTIONS".equals(request.getMethod()))
        {
            // A preflight gets an empty 200 without any result lookup or transformer call.
            response.setStatus(HttpServletResponse.SC_OK);
            baseRequest.setHandled(true);
            return;
        }

        // Parse path: /api/v1/results/{testId}/{endpoint}
        String path = target.substring("/api/v1/results/".length());
        // The limit of 2 splits only at the first slash, so the endpoint keeps its inner slashes.
        // For example, "run1/pages/tc/home/transactions/3" gives testId "run1" and endpoint
        // "pages/tc/home/transactions/3", while "run1" alone gives an empty endpoint.
        String[] parts = path.split("/", 2);

        String testId = parts[0];
        String endpoint = parts.length > 1 ? parts[1] : "";

        // Get the loadtest result
        com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext context =
            com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext.getInstance();

        // Get instance-specific result if testId provided, otherwise get global result
        LoadtestResult result = null;
        // The decoded id is used only for the lookup. An empty segment, as in
        // "/api/v1/results//summary", selects the global result instead.
        String decodedTestId = java.net.URLDecoder.decode(testId, "UTF-8");
        if (!decodedTestId.isEmpty())
        {
            result = context.getLoadtestResult(decodedTestId);
        }
        else
        {
            result = context.getLoadtestResult();
        }

        // A missing result stops the request with 404 before any transformer work. This also
        // covers an unknown test id.
        if (result == null)
        {
            sendError(response, HttpServletResponse.SC_NOT_FOUND, "No load test result available");
            baseRequest.setHandled(true);
            return;
        }

        try
        {
            Object responseDto = null;

            // Handle page transaction details: /pages/:page+/transactions/:index
            if (endpoint.startsWith("pages/") && endpoint.matches(".*/transactions/\\d+$"))
            {
                // Extract testcase, page name, and index from path
                String remaining = endpoint.substring("pages/".length());
                // The regex above ensures "/transactions/" followed by digits ends the path.
                // indexOf finds the first match, and an index of 0 or less means no page path
                // comes before it. For example, "tc/home/transactions/3" gives index 7, pagePath
                // "tc/home" and indexStr "3".
                int transactionsIdx = remaining.indexOf("/transactions/");
                if (transactionsIdx <= 0)
                {
                    sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid transaction details path format");
                    baseRequest.setHandled(true);
                    return;
                }

                String pagePath = remaining.substring(0, transactionsIdx);
                String indexStr = remaining.substring(transactionsIdx + "/transactions/".length());

                // Split page path into testcase and page name
                int lastSlash = pagePath.lastIndexOf('/');
                // The last slash splits testcase from page name, so a testcase may contain slashes
                // but the page name cannot. "tc/home" gives testcase "tc" and page "home". A bare
                // "home" or "/home" is rejected with 400.
                if (lastSlash <= 0)
                {
                    sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid transaction details path format");
                    baseRequest.setHandled(true);
                    return;
                }

                // Each part is decoded only after the split, so an encoded slash (%2F) inside a
                // name does not move the split point.
                String testcase = java.net.URLDecoder.decode(pagePath.substring(0, lastSlash), "UTF-8");
                String pageName = java.net.URLDecoder.decode(pagePath.substring(lastSlash + 1), "UTF-8");
                // indexStr holds only digits, but a value too large for an int throws
                // NumberFormatException, which the outer catch turns into a 500.
                int transactionIndex = Integer.parseInt(indexStr);

                responseDto = getMetricsTransformer().transformTransactionDetails(result, testcase, pageName, transactionIndex);
            }
            // Handle page transactions: /pages/:page+/transactions
            else if (endpoint.startsWith("pages/") && endpoint.endsWith("/transactions"))
            {
                // Extract testcase and page name from path
                String remaining = endpoint.substring("pages/".length(), endpoint.length() - "/transactions".length());
                // For "pages/tc/home/transactions", remaining is "tc/home" and the same last-slash
                // rule gives testcase "tc" and page "home".
                int lastSlash = remaining.lastIndexOf('/');
                if (lastSlash <= 0)
                {
                    sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid page transactions path format");
                    baseRequest.setHandled(true);
                    return;
                }

                String testcase = java.net.URLDecoder.decode(remaining.substring(0, lastSlash), "UTF-8");
                String pageName = java.net.URLDecoder.decode(remaining.substring(lastSlash + 1), "UTF-8");
                responseDto = getMetricsTransformer().transformPageTransactions(result, testcase, pageName);
            }
            // Handle test case details: /testcases/:name
            else if (endpoint.startsWith("testcases/") && !endpoint.equals("testcases"))
            {
                // Everything after "testcases/" is taken as one decoded name, slashes included.
                String testcase = java.net.URLDecoder.decode(endpoint.substring("testcases/".length()), "UTF-8");
                responseDto = getMetricsTransformer().transformTestCaseDetails(result, testcase);
            }
            // Route to appropriate handler based on endpoint
            else
            {
                // The remaining endpoints must match exactly; "servers/userlevels" works as a
                // literal case because the split kept its slash.
                switch (endpoint)
                {
                    case "summary":
                        // This passes the raw, undecoded testId, not the decoded one used for the
                        // lookup.
                        responseDto = getMetricsTransformer().transformToSummary(result, testId);
                        break;

                    case "userlevels":
                        // Missing query parameters reach the transformer as null.
                        String metric = request.getParameter("metric");
                        String metricPath = request.getParameter("path");
                        responseDto = getMetricsTransformer().transformToUserLevels(result, metric, metricPath);
                        break;

                    case "timeseries":
                        String seriesMetric = request.getParameter("metric");
                        String seriesPath = request.getParameter("path");
                        responseDto = getMetricsTransformer().transformToTimeSeries(result, seriesMetric, seriesPath);
                        break;

                    case "error-summary":
                        responseDto = getMetricsTransformer().transformToErrorSummary(result, testId);
                        break;

                    case "error-detail":
                        int errorIndex;
                        try
                        {
                            // A missing parameter makes parseInt receive null, which also throws
                            // NumberFormatException, so both missing and non-numeric values get a
                            // 400 here.
                            errorIndex = Integer.parseInt(request.getParameter("errorIndex"));
                        }
                        catch (NumberFormatException nfe)
                        {
                            sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid or missing errorIndex parameter");
                            baseRequest.setHandled(true);
                            return;
                        }
                        responseDto = getMetricsTransformer().transformToErrorDetail(result, errorIndex);
                        break;

                    case "error-instances":
                        String description = request.getParameter("description");
                        // page defaults to 0 and pageSize to 50. A non-numeric value is not caught
                        // locally, so it reaches the outer catch and becomes a 500, not a 400.
                        int page = request.getParameter("page") != null ? Integer.parseInt(request.getParameter("page")) : 0;
                        int pageSize = request.getParameter("pageSize") != null ? Integer.parseInt(request.getParameter("pageSize")) : 50;
                        responseDto = getMetricsTransformer().transformToErrorInstances(result, description, page, pageSize);
                        break;

                    case "servers":
                        responseDto = getMetricsTransformer().transformToServerMetrics(result, testId);
                        break;

                    case "servers/userlevels":
                        responseDto = getMetricsTransformer().transformToServerMetricsUserLevel(result, testId);
                        break;

                    case "estimated-capacity":
                        // Parse query parameters for capacity thresholds
                        String durationThresholdParam = request.getParameter("durationThresholdMs");
                        String errorThresholdParam = request.getParameter("errorThresholdPercent");
                        String analysisMetricParam = request.getParameter("analysisMetric");

                        // Absent thresholds are passed as null rather than a number; non-numeric
                        // text ends in the outer catch as a 500.
                        Double durationThresholdMs = durationThresholdParam != null ? Double.parseDouble(durationThresholdParam) : null;
                        Double errorThresholdPercent = errorThresholdParam != null ? Double.parseDouble(errorThresholdParam) : null;

                        responseDto = getMetricsTransformer().transformToEstimatedCapacity(result,
                            durationThresholdMs, errorThresholdPercent, analysisMetricParam);
                        break;

                    case "testcases":
                        responseDto = getMetricsTransformer().transformTestCases(result);
                        break;

                    case "testcase-details":
                        String testcaseName = request.getParameter("testcase");
                        // Query-parameter form of the testcases/:name path route, using the same
                        // transformer method.
                        responseDto = getMetricsTransformer().transformTestCaseDetails(result, testcaseName);
                        break;

                    case "explorer-tree":
                        responseDto = getMetricsTransformer().transformExplorerTree(result);
                        break;

                    case "page-transactions":
                        String pageTestcase = request.getParameter("testcase");
                        String pageName = request.getParameter("pageName");
                        responseDto = getMetricsTransformer().transformPageTransactions(result, pageTestcase, pageName);
                        break;

                    case "page-transaction":
                        String transactionTestcase = request.getParameter("testcase");
                        String transactionPageName = request.getParameter("pageName");
                        // A missing or non-numeric txIndex throws and is answered with 500 by the
                        // outer catch.
                        int txIndex = Integer.parseInt(request.getParameter("txIndex"));
                        responseDto = getMetricsTransformer().transformTransactionDetails(result, transactionTestcase, transactionPageName, txIndex);
                        break;

                    case "slowest-pages":
                        responseDto = getMetricsTransformer().transformSlowestPagesData(result);
                        break;

                    case "slowest-transactions":
                        String sortBy = request.getParameter("sortBy");
                        // Used when sortBy is absent; any other value is passed through unchecked.
                        if (sortBy == null) sortBy = "max_avg";  // Default sorting
                        responseDto = getMetricsTransformer().transformSlowestTransactionsData(result, sortBy);
                        break;

                    default:
                        // The unmatched endpoint text is echoed in the 404 message.
                        sendError(response, HttpServletResponse.SC_NOT_FOUND, "Unknown endpoint: " + endpoint);
                        baseRequest.setHandled(true);
                        return;
                }
            }

            // A null from the transformer is reported as 404 "No data available", which differs
            // from the missing-result message.
            if (responseDto == null)
            {
                sendError(response, HttpServletResponse.SC_NOT_FOUND, "No data available");
                baseRequest.setHandled(true);
                return;
            }

            // Serialize to JSON
            String jsonResponse = getObjectMapper().writeValueAsString(responseDto);

            // Debug: Log the JSON response for slowest-pages endpoint
            if ("slowest-pages".equals(endpoint) && jsonResponse != null)
            {
                // The preview is cut at 500 characters; Math.min keeps substring in range for
                // shorter responses.
                int previewLen = Math.min(jsonResponse.length(), 500);
                Debug.log.out("[EmbeddedMetricsHandler] slowest-pages response preview: " + jsonResponse.substring(0, previewLen));

                // Verify testcase field is present
                if (jsonResponse.contains("\"testcase\""))
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✓ testcase field is present in JSON response");
                }
                else
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✗ WARNING: testcase field is MISSING from JSON response!");
                }
            }

            // Debug: Log the JSON response for page-transactions endpoint
            if (endpoint.endsWith("/transactions") && jsonResponse != null)
            {
                // This matches only the path form "pages/.../transactions"; the
                // "page-transactions" query form does not end with "/transactions" and is not
                // logged.
                int previewLen = Math.min(jsonResponse.length(), 800);
                Debug.log.out("[EmbeddedMetricsHandler] page-transactions response preview: " + jsonResponse.substring(0, previewLen));

                // Verify userLevelMetrics and timeSeriesMetrics fields are present
                if (jsonResponse.contains("\"userLevelMetrics\""))
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✓ userLevelMetrics field present");
                }
                else
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✗ WARNING: userLevelMetrics field MISSING!");
                }

                if (jsonResponse.contains("\"timeSeriesMetrics\""))
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✓ timeSeriesMetrics field present");
                }
                else
                {
                    Debug.log.out("[EmbeddedMetricsHandler] ✗ WARNING: timeSeriesMetrics field MISSING!");
                }
            }

            // Only the success path reaches here, with the body fully serialized before any output
            // is written.
            response.setContentType("application/json;charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().write(jsonResponse);
            baseRequest.setHandled(true);

        }
        catch (Exception e)
        {
            // Catches everything thrown in the try, including parse errors, transformer failures
            // and Jackson errors, and returns the exception message as a 500.
            Debug.log.out("EmbeddedMetricsHandler: Error handling " + endpoint, e);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Error: " + e.getMessage());
            baseRequest.setHandled(true);
        }
    }

    /**
     * Send an error response
     */
    private void sendError(HttpServletResponse response, int status, String message)
            throws IOException
    {
        response.setContentType("application/json;charset=utf-8");
        response.setStatus(status);

        // Only 404 and 400 get their own codes; any other status is labelled INTERNAL_ERROR.
        String errorCode = status == HttpServletResponse.SC_NOT_FOUND ? "NOT_FOUND" :
                          status == HttpServletResponse.SC_BAD_REQUEST ? "BAD_REQUEST" :
                          "INTERNAL_ERROR";

        ErrorResponseDTO error = new ErrorResponseDTO(errorCode, message);
        response.getWriter().write(getObjectMapper().writeValueAsString(error));
    }
}

package com.peltanor.controller.service.resource.events;

/**
 * The kinds of server-sent events a subscription can ask for. The name is sent as the SSE event name.
 */
public enum EventType {
   Ping,
   ControllerStatus,
   LoadtestStatus,
   SummaryMetrics
}

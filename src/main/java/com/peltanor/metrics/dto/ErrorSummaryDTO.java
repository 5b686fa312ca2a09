package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a load test grouped by description, most frequent first.
 */
public class ErrorSummaryDTO
{
    public String testId;
    public int totalErrors;
    public List<ErrorGroupDTO> groups = new ArrayList<ErrorGroupDTO>();
}

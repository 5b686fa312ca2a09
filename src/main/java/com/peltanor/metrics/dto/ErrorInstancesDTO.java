package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the errors with a given description.
 */
public class ErrorInstancesDTO
{
    public String description;
    public int page;
    public int pageSize;
    public int total;
    public List<ErrorDTO> instances = new ArrayList<ErrorDTO>();
}

package com.peltanor.metrics.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The transactions of one page of a test case.
 */
public class PageTransactionsDTO
{
    public String testcase;
    public String page;
    public List<TransactionDTO> transactions = new ArrayList<TransactionDTO>();
}

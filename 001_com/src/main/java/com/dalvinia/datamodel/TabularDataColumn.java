/*
 * Immutable report column holding a name, alignment, footer and description, which the report
 * table code reads through the ReportTableColumn methods.
 */
package com.dalvinia.datamodel;

import com.dalvinia.report.provider.ReportTableColumn;

public class TabularDataColumn implements ReportTableColumn
  {
    private String          _name;
    private String          _description;
    private String          _footer;
    private Alignment _alignment;


    public TabularDataColumn(String name, Alignment alignment, String footer, String description)
      {
        _name        = name;
        _alignment   = alignment;
        _footer      = footer;
        _description = description;
      }


    @Override
    public String getName()
      {
        // A column without a name is treated as invalid, so getName throws rather than returning
        // null.
        if (_name == null)
            throw new IllegalArgumentException();

        return _name;
    }



    @Override
    public boolean hasDescription()
      {
        // An empty description counts as absent, the same as null.
        return ((_description != null) && (_description.length() > 0));
      }



    @Override
    public String getDescription()
      {
        return _description;
      }



    @Override
    public boolean isRightAligned()
      {
        // A LEFT or null alignment makes both this method and isCenterAligned return false.
        return (_alignment == Alignment.RIGHT);
      }



    @Override
    public boolean isCenterAligned()
      {
        return (_alignment == Alignment.CENTER);
      }



    @Override
    public String getFooter()
      {
        return _footer;
      }


    @Override
    public Alignment getAlignment()
      {
        return _alignment;
      }

  }

/*
 * Presents a load profile's entries as a nine-column table with one row per entry, for the
 * report's tabular renderers. Column titles and tooltips come from static localized arrays indexed
 * by column. getValue picks a per-column value from the entry and renders it with the default
 * metric renderer. The percent column is formatted directly instead. The entry list is taken from
 * the profile once, at construction.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.text.MessageFormat;
import java.util.List;

public class ProfileEntryTable implements TabularDataProvider
  {
    private LoadProfile _profile;
    private List<LoadProfileEntry> _entries;

    public ProfileEntryTable(LoadProfile profile)
      {
        _profile = profile;
        _entries = profile.getEntries();
      }

    /**
     * The column count follows TITLE, so TITLE, DESCRIPTION and the getValue switch must keep the
     * same nine columns in the same order.
     */
    public int getNumberColumns()
      { return TITLE.length; }
 
    public int getNumberRows()
      { return _entries.size(); }
 
    /**
     * Columns 2, 3, 4 and 7 (weight, percent, speed and delay) are flagged numeric. Every other
     * column, including the row number in column 0, is flagged as text.
     */
    public boolean isColumnNumeric(int column)
      {
        switch (column)
          {
            case 2:
            case 3:
            case 4:
            case 7:
            	return true;
          }
 
        return false;
      }
 
    public String getColumnTitle(int column, MetricRenderingContext context)
      {
        return MetricRenderer.DEFAULT.render(TITLE[column], context);
      }
 
    public String getColumnDescription(int column, MetricRenderingContext context)
      {
        return MetricRenderer.DEFAULT.render(DESCRIPTION[column], context);
      }
 
    public String getValue(int row, int column, MetricRenderingContext context)
      {
        // The row is fetched before the column is checked, so a row index out of range throws even
        // for an unknown column.
        LoadProfileEntry entry = _entries.get(row);
        Object result = null;

        switch (column)
          {
            case 0:
            	// Row numbers are 1-based: row 0 shows 1.
            	result = (row+1);
            	break;
            case 1:
            	result = entry.getName();
            	break;
            case 2:
            	result = entry.getWeight();
            	break;
            case 3:
              // Gives the entry's share of the total weight. For example, weight 3 of a total of
              // 12 gives 0.25, shown with two decimals. It always uses the plain context, not the
              // caller's. A total weight of zero gives a non-finite double instead of an
              // exception.
              return PercentRenderer.INSTANCE_2PLACES.render((double) entry.getWeight() / (double) _profile.getTotalWeight(), PlainContext.INSTANCE);
            case 4:
            	result = entry.getSpeed().getName();
              break;
            case 5:
            	result = entry.getThinkTimeGenerator().toString();
            	break;
            case 6:
            	result = entry.getStartMode().toString();
            	break;
            case 7:
            	// Milliseconds are converted to seconds as a double, so 1500 becomes 1.5. The
            	// result fills the localized delay pattern.
            	result = DELAY_FORMAT.format(new Object[] {Double.valueOf(entry.getIterationDelayMs() / 1000.0)});
            	break;
            case 8:
            	result = entry.getRedirectHost();
            	break;
          }

       // A column outside 0 to 8 leaves result null, and that null is handed to the renderer.
       return MetricRenderer.DEFAULT.render(result, context);
      }
 
    /**
     * No column has a footer.
     */
    public String getColumnFooter(int column, MetricRenderingContext context)
      { return null; }
 
    /**
     * Column 0 has an empty title because it holds the row number.
     */
    private static String[] TITLE =
    {
      "",
      TextFactory.getText("Testcase"),
      TextFactory.getText("ProfileEditTable.column.weight"),
      TextFactory.getText("ProfileEditTable.column.percent"),
      TextFactory.getText("ProfileEditTable.column.speed"),
      TextFactory.getText("ProfileEditTable.column.pacing"),
      TextFactory.getText("ProfileEditTable.column.random"),
      TextFactory.getText("ProfileEditTable.column.delay"),
      TextFactory.getText("ProfileEditTable.column.redirect")
    };

    /**
     * Index-aligned with TITLE. Column 0 has no tooltip.
     */
    private static String[] DESCRIPTION =
    {
      "",
      TextFactory.getText("ProfileEditTable.case_tooltip"),
      TextFactory.getText("ProfileEditTable.weight_tooltip"),
      TextFactory.getText("ProfileEditTable.percent_tooltip"),
      TextFactory.getText("ProfileEditTable.speed_tooltip"),
      TextFactory.getText("ProfileEditTable.pacing_tooltip"),
      TextFactory.getText("ProfileEditTable.start_tooltip"),
      TextFactory.getText("ProfileEditTable.delay_tooltip"),
      TextFactory.getText("ProfileEditTable.redirect_tooltip")
    };

    /**
     * Static, like the arrays above, so the pattern text is looked up once when the class is
     * initialized, not once per table.
     */
    private static MessageFormat DELAY_FORMAT =
      new MessageFormat(TextFactory.getText("ProfileEntryTable.delay"));

  }

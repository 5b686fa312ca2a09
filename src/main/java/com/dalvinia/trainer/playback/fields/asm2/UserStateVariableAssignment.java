package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

/**
 * An assignment whose value is a user variable that extractors set from earlier responses.
 */
public abstract class UserStateVariableAssignment extends Assignment
{
    /**
     * The tag of the extractors ASM adds, by which they are removed again.
     */
    public static final String EXTRACTOR_TAG = "#asm2";

    /**
     * Reserves the variable name before extractors are made for it.
     */
    @Override
    public void initalizeSourcePrerequisites(AssignmentContext context)
    {
        getVariableName(context);
    }

    @Override
    public void configureField(AssignmentContext context)
    {
        context.setFieldSource(getSource(context), isValuePreEncoded());
    }

    /**
     * @return the base of the variable name: the name of a name-value pair for its value,
     * otherwise the field's display name.
     */
    protected String suggestVariableName(AssignmentContext context)
    {
        FieldFacade field = context.getField();
        if (NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
        {
            FieldFacade parent = field.getParent();
            if (parent instanceof NameValueFieldFacade)
                return ((NameValueFieldFacade)parent).getName().getDisplayValue();
        }
        return field.getDisplayName();
    }

    /**
     * @return the variable of this assignment; made unique on first use and kept after that, so
     * every field assigned from it reads the same variable.
     */
    protected String getVariableName(AssignmentContext context)
    {
        if (_variable_name == null)
            _variable_name = context.createUniqueVariableName(suggestVariableName(context));
        return _variable_name;
    }

    /**
     * @return the source that reads the variable at playback.
     */
    protected DataSource getSource(AssignmentContext context)
    {
        return new UserStateSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
            getVariableName(context));
    }

    /**
     * @return true if the variable holds the value already in the field's encoding.
     */
    protected boolean isValuePreEncoded()
    {
        return false;
    }

    /**
     * Adds extractor to the transaction, marked as added by ASM.
     */
    protected void addExtractor(HttpExtractor extractor, HttpTransaction txn)
    {
        prepareExtractor(extractor);
        txn.getExtractors().addExtractor(extractor);
    }

    /**
     * Marks extractor as added by ASM.
     */
    protected static void prepareExtractor(HttpExtractor extractor)
    {
        extractor.setTag(EXTRACTOR_TAG);
    }

    private String _variable_name;
}

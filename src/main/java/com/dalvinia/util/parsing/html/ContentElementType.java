package com.dalvinia.util.parsing.html;

import com.aldelix.util.ByteArrayUtils;

public class ContentElementType extends ElementType
{


    protected ContentElementType(final String name)
    {
        super(name);
    }
    
    
    /**
     * Finds the end tag for this type's name after the start tag, skipping over comments.
     * hidden_text_start is where the next comment begins, or containing_end if there is none.
     * Returns null when no end tag or no closing '>' is found.
     */
    @Override
    protected Element createElementFromStartTag(final byte[] containing_content, 
                                           final int start_tag_start, 
                                           final int start_tag_end, 
                                           int hidden_text_start, 
                                           final int containing_end)
    {
        // Starts one byte early because the loop increments before each search.
        int end_tag_start = start_tag_end - 1; // will be incremented to end of start tag
        while (true)
        {
            end_tag_start++; // move past previous search find position or to end of last hidden text

            // look for next end tag before the hidden text
            end_tag_start = ByteArrayUtils.findSubarray
                                        (
                                            containing_content, 
                                            end_tag_start, 
                                            hidden_text_start - end_tag_start, // length
                                            HtmlConstants.END_TAG_START_BYTES
                                        );
            // The first end tag with a matching name is used, so nesting of the same name is not
            // counted.
            if (end_tag_start >= 0)
            {
                // Detect if the end tag is for the element type name by
                // comparing right after ASCII '</' sequence.
                int end_tag_end = this.isNameMatch(containing_content, 
                                                   end_tag_start + HtmlConstants.END_TAG_START_BYTES.length, 
                                                   hidden_text_start);
                // A negative result means the end tag has a different name, and the search
                // continues from the next byte.
                if (end_tag_end >= 0)
                {
                    // end tag start index found. Search for end tag end.
                    end_tag_end = ByteArrayUtils.findChar
                                            (
                                                HtmlConstants.MARKUP_END, 
                                                containing_content, 
                                                end_tag_end, 
                                                containing_end - end_tag_end
                                            );
                    if (end_tag_end < 0)
                        return null;

                    // Object found
                    return new ContentElement(containing_content, start_tag_start, start_tag_end, end_tag_start, end_tag_end + 1);
                }
                continue;
            }

            // No end tag before the hidden text
            if (hidden_text_start >= containing_end)
                return null;

            // look for the end of the hidden text
            hidden_text_start += HtmlConstants.COMMENT_START_BYTES.length;
            // No end tag came before the comment, so the search skips the comment body. An
            // unterminated comment ends the search with null.
            end_tag_start = ByteArrayUtils.findSubarray
                                    (
                                        containing_content, 
                                        hidden_text_start,
                                        containing_end - hidden_text_start, // length
                                        HtmlConstants.COMMENT_END_BYTES
                                    );
            if (end_tag_start < 0)
                return null;
            end_tag_start += HtmlConstants.COMMENT_END_BYTES.length;

            // look for the start of the next hidden text
            hidden_text_start = ByteArrayUtils.findSubarray
                                    (
                                        containing_content, 
                                        end_tag_start, 
                                        containing_end - end_tag_start, // length
                                        HtmlConstants.COMMENT_START_BYTES
                                    );
            // With no further comment, the next end-tag search may run to containing_end.
            // end_tag_start then steps back one so the loop's increment resumes right after "-->".
            if (hidden_text_start < 0)
                hidden_text_start = containing_end;

            // resume search at the end of the hidden text
            end_tag_start--;
        }
    }
}

/*
 * A field mapped onto a shared byte array. The inherited start and length give the field name, the
 * value is the uploaded file content range, and a separate range gives the supplied filename.
 */
package com.dalvinia.net.http.parsing;

public class FileUploadField
    extends ByteArrayMappedField
{
    /** Field with a filename explicitly mentioned - "name" and "filename". **/
    public FileUploadField( int name_start, int name_length, 
            int file_start, int file_length, int filename_start, int filename_length )
    {
        _start = name_start;
        _length = name_length;
        _file_start = file_start;
        _file_length = file_length;
        _filename_start = filename_start;
        _filename_length = filename_length;
    }

    /**
     * The value range is the file content, not the name range set from the constructor's first two
     * arguments.
     */
    public int getFieldValueStart() { return _file_start; }
    public int getFieldValueLength() { return _file_length; }
    
    public int getFilenameStart() { return _filename_start; }
    public int getFilenameLength() { return _filename_length; }

    private int _file_start;
    private int _file_length;
    private int _filename_start;
    private int _filename_length;
}

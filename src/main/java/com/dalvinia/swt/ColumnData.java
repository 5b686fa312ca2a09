package com.dalvinia.swt;

/**
 * ColumnData class is used to store the display settings of a table column.
 */
public class ColumnData {

    /* column title and description */
    private String _title, _description;

    /* If this is true the column will not show up in the table displayed */
    private boolean _hidden;

    /* Determines if the value for this column should be added to the header */
    private boolean _showMax;


    /* If this is set, the column does not fill the remaining space. */
    private boolean _fixed;


    /* Minimum size of this column */
    private int _minWidth;

    /* Length of this column */
    private int _length;

    /* how many characters the column should display */
    private int _numChars;

    /* Alignment of this column */
    private int _alignment;

    /* If this is a sortable column */
    private boolean _sortable;

    /* If this object is editable */
    private boolean _editable;

    /* If this column holds numeric values */
    private boolean _numeric;

    /* how large the initial edit field should be */
    private int _initialSize;

    /* if editable, does the field use a combo or a text box */
    private boolean _useCombo;

    /**
     * Leaves the column non-editable and non-numeric, with no combo and an initial edit size of 0.
     * The description stays null.
     */
    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed,
                      boolean sortable, boolean showMax, int align) {
        _title = title;
        _hidden = hidden;
        _fixed = fixed;
        _sortable = sortable;
        _minWidth = minWidth;
        _showMax = showMax;
        _alignment = align;
        _editable = false;
        _initialSize = 0;
        _numeric = false;
        _useCombo = false;
    }

    /**
     * Passes false for both useCombo and numeric.
     */
    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed,
                      boolean sortable, boolean showMax, int align, boolean editable, int initialSize) {
        this(title, hidden, minWidth, fixed, sortable, showMax, align, editable, initialSize, false, false);
    }

    /**
     * This is the only constructor that sets a description. All the others leave it null.
     */
    public ColumnData(String title, String description, boolean hidden, int minWidth, boolean fixed,
                      boolean sortable, boolean showMax, int align, boolean editable, int initialSize) {
        this(title, hidden, minWidth, fixed, sortable, showMax, align, editable, initialSize, false, false);
        _description = description;
    }

    /**
     * The trailing flags are ordered useCombo first, then numeric. Swapping the arguments silently
     * exchanges their meaning.
     */
    public ColumnData(String title, boolean hidden, int minWidth, boolean fixed,
                      boolean sortable, boolean showMax, int align, boolean editable, int initialSize,
                      boolean useCombo, boolean numeric) {
        _title = title;
        _hidden = hidden;
        _fixed = fixed;
        _sortable = sortable;
        _minWidth = minWidth;
        _showMax = showMax;
        _alignment = align;
        _editable = editable;
        _initialSize = initialSize;
        _numeric = numeric;
        _useCombo = useCombo;
    }

    /**
     * get length
     *
     * @return int
     */
    public int getLength() {
        // No constructor sets the length, so it stays 0 until setLength is called.
        return _length;
    }

    /**
     * set length
     *
     * @param length int
     */
    public void setLength(int length) {
        _length = length;
    }

    /**
     * get number of characters this column should display
     *
     * @return int
     */
    public int getNumChars() {
        // No constructor sets this value, so it stays 0 until setNumChars is called.
        return _numChars;
    }

    /**
     * set number of characters this column should display
     *
     * @param numChars int
     */
    public void setNumChars(int numChars) {
        _numChars = numChars;
    }

    /**
     * should the remaining space be used to fill
     *
     * @return boolean
     */
    public boolean shouldFillRemainingSpace() {
        // This is the inverse of the fixed flag passed to the constructor. A fixed column never
        // fills the remaining space.
        return !_fixed;
    }

    /**
     * is this column hidden
     *
     * @return boolean
     */
    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    /**
     * get min width
     *
     * @return int
     */
    public int getMinWidth() {
        return _minWidth;
    }

    /**
     * set min width
     *
     * @param width int
     */
    public void setMinWidth(int width) {
        _minWidth = width;
    }

    /**
     * get title
     *
     * @return String
     */
    public String getTitle() {
        return _title;
    }


    /**
     * getDescription
     *
     * @return String
     */
    public String getDescription() {
        return _description;
    }

    /**
     * get if sortable
     *
     * @return boolean
     */
    public boolean isSortable() {
        return _sortable;
    }

    /**
     * get if column should show max value in header
     *
     * @return boolean
     */
    public boolean isShowMax() {
        return _showMax;
    }

    /**
     * get column alignment
     *
     * @return int
     */
    public int getAlignment() {
        return _alignment;
    }

    /**
     * get initial size of the edit field.
     *
     * @return int
     */
    public int getInitialSize() {
        return _initialSize;
    }

    /**
     * get if editable
     *
     * @return boolean
     */
    public boolean getEditable() {
        return _editable;
    }

    /**
     * get if the range will be handled by combo or overriden edit field
     *
     * @return boolean
     */
    public boolean useCombo() {
        return _useCombo;
    }

    /**
     * get if the column holds numeric values
     *
     * @return boolean
     */
    public boolean isNumeric() {
        return _numeric;
    }

    /**
     * set if sortable
     */
    public void setSortable(boolean isSortable) {
        _sortable = isSortable;
    }

    /**
     * set title
     */
    public void setTitle(String title) {
        _title = title;
    }

}

/*
 * Wraps one FieldFacade as a node of the field tree. It holds the node's children and derives
 * column text, data source and colour state lazily, caching each until clear() resets them. A
 * parent's colour comes from its children's states, and it falls back to its own data source when
 * no child decides. The owning structure supplies the test case used for page and transaction
 * titles.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.FileUploadFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Color;

public class FieldElement {

    public FieldElement(FieldStructure structure, FieldElement parent, FieldFacade field) {
        _structure = structure;
        _parent = parent;
        _field = field;
    }

    /**
     * Returns a new array on each call, so callers cannot change the child list through it.
     */
    public FieldElement[] getChildren() {
        return _children.toArray(new FieldElement[_children.size()]);
    }

    /**
     * Only direct children are compared, using equals on their fields.
     */
    public FieldElement findElement(FieldFacade field) {
        for (FieldElement elem : _children) {
            if (elem.getField().equals(field)) {
                return elem;
            }
        }
        return null;
    }

    public FieldElement getParent() {return _parent;}
    public boolean hasChildren() {return _children.size() > 0;}
    public FieldFacade getField() {return _field;}

    /**
     * Each column's text is worked out once per id and then served from the cache until clear(),
     * so later changes to the field or its source do not show until then.
     */
    public String getColumnText(String id) {
        String text = _cached_column_text.get(id);
        if (text == null) {
            text = generateColumnText(id);
            _cached_column_text.put(id, text);
        }
        return text;
    }

    private String generateColumnText(String id) {
        if (id.equals("name")) {
            // Name-value fields show the display value of their name part instead of the field's
            // display name.
            if (_field instanceof NameValueFieldFacade) {
                return ((NameValueFieldFacade)_field).getName().getDisplayValue();
            } else {
                return _field.getDisplayName();
            }
        } else if (id.equals("type")) {
            // if it's an upload, set type to FileUpload
            // otherwise, grab next type from field, don't show name value parts
            Collection<FieldType> types = _field.getTypes();
            // FileUpload wins over all other types; otherwise the first type not in
            // IGNORED_FIELD_TYPES is shown, and if every type is ignored, control falls to the
            // final empty string.
            if (types.contains(FieldType.FileUpload)) {
                return FieldType.FileUpload.name();
            } else {
                for (FieldType type : types) {
                    if (!IGNORED_FIELD_TYPES.contains(type)) {
                        return type.toString();
                    }
                }
            }
        } else if (id.equals("datasource")) {
            DataSource src = getDataSource();
            // A null source means the sources disagree, so the conflict label is shown; a recorded
            // source shows blank, so only changed sources show up in this column.
            if (src == null) {
                return TextFactory.getText("FieldColumnLabelProvider.conflict");
            } else if (isRecordedSource(src)) {
                return "";
            }
            else {
                return src.toString();
            }
        } else if (id.equals("recorded")) {
            try {
                // Uploads show the file name and the formatted size of the remaining upload value;
                // any exception in these lookups yields empty text.
                if (_field instanceof FileUploadFieldFacade) {
                    FileUploadFieldFacade upload = (FileUploadFieldFacade)_field;
                    return TextFactory.getText("FieldColumnLabelProvider.file_upload_label",
                            new Object[]{upload.getFilename().getDisplayValue(),
                            NumberUtil.formatBytes(upload.getValue().getField().getValue().remaining())});

                } else if (_field instanceof NameValueFieldFacade) {
                    return ((NameValueFieldFacade)_field).getNaturalValue().getDisplayValue();
                } else {
                    return _field.getDisplayValue();
                }
            }
            catch (Exception e) {
                return ""; // don't care what went wrong, just return empty string
            }
        } else if (id.equals("author")) {
            DataSource src = getDataSource();
            // The author is shown only for a source that is not recorded, and only if the analyzer
            // finds one.
            if (src != null && !isRecordedSource(src)) {
                DataSourceAuthor auth = DataSourceAnalyzer.getAuthor(src);
                if (auth != null) {
                    return auth.getName();
                }
            }
            return "";
        } else if (id.equals("timestamp")) {
            DataSource src = getDataSource();
            // The edit date shows only for a source that is not recorded and that has metadata.
            if (src != null && !isRecordedSource(src)) {
                DataSourceMetaData meta = src.getMetaData();
                if (meta != null) {
                    return DateUtil.toTimeDateString(meta.getEditDate());
                }
            }
            return "";
        } else if (id.equals("pagetitle")) {
            // The page title comes from the page that contains the transaction of this field's
            // request.
            HTTPTestCase testcase = _structure.getTestcase();
            return testcase.getTitle(testcase.getPage(
                    testcase.findContainingPageIndex(FieldFacades.getRequest(_field).getTransaction())));
        } else if (id.equals("txntitle")) {
            HTTPTestCase testcase = _structure.getTestcase();
            // Without a test case the transaction title is blank.
            if (testcase == null) {
                return "";
            }
            return testcase.getTitle(FieldFacades.getRequest(_field).getTransaction());
        } else if (id.equals("url")) {
            // The full URL is built from the request, with the transaction's secure flag passed
            // in.
            HttpTransaction txn = FieldFacades.getRequest(_field).getTransaction();
            return txn.getRequest().getFullURL(txn.isSecure());
        }
        return "";
    }

    /**
     * The first non-null result is cached; a null result is not stored, so the lookup runs again
     * on the next call.
     */
    public DataSource getDataSource() {
        if (_source == null) {
            if (_field instanceof NameValueFieldFacade) {
                DataSource nat_src = ((NameValueFieldFacade)_field).getNaturalValue().getCurrentSource(true);
                // For a name-value field, a natural-value source that is not recorded is
                // preferred; otherwise the field's own current source is used, even if it is
                // recorded.
                if (nat_src != null && !isRecordedSource(nat_src)) {
                    // prefer a non-recorded source of the natural value
                    _source = nat_src;
                    return _source;
                }
            }
            // Otherwise treat the source as if someone edited the value directly
            _source = _field.getCurrentSource(true);
        }
        return _source;
    }

    public Color getForeground() {
        return getFieldColorState().getForegroundColor();
    }

    public Color getBackground() {
        return getFieldColorState().getBackgroundColor();
    }

    /**
     * Cached after the first lookup; clear() drops it so it is derived again.
     */
    private FieldColorState getFieldColorState() {
        if (_color_state == null) {
            _color_state = determineFieldColorState();
        }
        return _color_state;
    }
    /**
     * Examples: children User, User and Conflict give User; children User and Auto give Both; any
     * Both child gives Both; if all children are Conflict, or there are none, the node's own
     * source decides. A node with no source gives Conflict, a recorded initial author gives
     * Unconfigured, a human author gives User, and any other author gives Auto.
     */
    private FieldColorState determineFieldColorState() {
        if (_children.size() > 0) {
            // determine if children have mixed author types
            // if so, return mixed
            // otherwise, return the state shared by the children
            FieldColorState representative_state = null;
            for (FieldElement child : _children) {
                FieldColorState child_color = child.getFieldColorState();
                if (child_color == null) continue;

                if (child_color == FieldColorState.Both) {
                    return FieldColorState.Both;
                }
                if (child_color == FieldColorState.Conflict) {
                    // conflicting children don't decide the state
                    continue;
                }
                if (representative_state == null) {
                    representative_state = child_color;
                } else if (representative_state != child_color) {
                    return FieldColorState.Both;
                }
            }
            if (representative_state != null) {
                return representative_state;
            }
        }
        // if we get here, return color of data source
        DataSource source = getDataSource();
        if (source == null) {
            return FieldColorState.Conflict; // if data source equivocates, this field has conflicting info
        }
        DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor(source);
        if (AutomatedDataSourceAuthor.Recorded.equals(author)) {
            return FieldColorState.Unconfigured;
        } else if (author instanceof HumanDataSourceAuthor) {
            return FieldColorState.User;
        } else {
            return FieldColorState.Auto;
        }
    }

    /**
     * Adding a child does not reset the cached colour or text, so values derived before the child
     * was added stay until clear().
     */
    public void addChild(FieldElement child) {
        _children.add(child);
    }

    /**
     * Replaces the child lists and drops every cache, so all derived values are worked out again;
     * the parent, field and structure are kept.
     */
    public void clear() {
        _children = new ArrayList<FieldElement>();
        _non_structural_children = new ArrayList<FieldElement>();
        _color_state = null;
        _source = null;
        _cached_column_text = new HashMap<String,String>();
    }

    /**
     * Non-structural children are kept apart: getChildren, hasChildren, findElement and colouring
     * ignore them.
     */
    public void addNonStructuralChildren(List<FieldElement> non_structural_children) {
        _non_structural_children.addAll(non_structural_children);
    }
    public List<FieldElement> getNonStructuralChildren() {
        return _non_structural_children;
    }

    /**
     * Shared by the column text and data source logic; a source is recorded when its initial
     * author is the Recorded constant.
     */
    static boolean isRecordedSource(DataSource source) {
        return DataSourceAnalyzer.getInitialAuthor(source)
        == AutomatedDataSourceAuthor.Recorded;
    }

    private FieldElement _parent;
    private FieldFacade _field;
    private List<FieldElement> _children = new ArrayList<FieldElement>();
    private List<FieldElement> _non_structural_children = new ArrayList<FieldElement>();
    private FieldStructure _structure;
    private DataSource _source = null;
    private FieldColorState _color_state = null;
    private HashMap<String,String> _cached_column_text = new HashMap<String,String>();

    /**
     * Name-value parts and attributes are skipped when the type column picks a type to show.
     */
    private static final Collection<FieldType> IGNORED_FIELD_TYPES;
    static {
        IGNORED_FIELD_TYPES = new ArrayList<FieldType>();
        IGNORED_FIELD_TYPES.add(FieldType.NameValuePair);
        IGNORED_FIELD_TYPES.add(FieldType.Name);
        IGNORED_FIELD_TYPES.add(FieldType.Value);
        IGNORED_FIELD_TYPES.add(FieldType.Attributes);
    }
}

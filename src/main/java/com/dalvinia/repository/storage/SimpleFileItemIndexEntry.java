package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An entry in the item index.
 */
public class SimpleFileItemIndexEntry implements Serializable {
  
  public SimpleFileItemIndexEntry(RepositoryItemID id, ItemStorageType type, String type_detail) {
    _id = id;
    _type = type;
    _type_detail = type_detail;
  }

  public ItemStorageType getType() {
    return _type;
  }

  public void addReferrer(RepositoryItemReferrer referrer) {
    _referrers.put(referrer.getId(), referrer.getClass().getSimpleName() + ": " + referrer.getName());
  }


  public void removeReferrer(RepositoryItemID id) {
    _referrers.remove(id);
  }
  

  public int getNumberReferrers() {
    return _referrers.size();
  }

  public RepositoryItemID getId() {
    return _id;
  }
  
  /**
   * Get an unmodifiable view of the referrers for this item.
   * 
   * The "values" are for debugging purposes only, and should not be relied on.  Keys contain the id of the referrer.
   *
   * @return a map of referrer id to description
   */
  public Map<RepositoryItemID,String> getReferrerListCopy() {
    return Collections.unmodifiableMap(_referrers);
  }

  public String getTypeDetail() {
    return _type_detail;
  }

  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(getId());
    builder.append(": ");
    builder.append(getType().toString());
    if (getTypeDetail() != null) {
      builder.append("(");
      builder.append(getTypeDetail());
      builder.append(")");
    }
    for (RepositoryItemID id : _referrers.keySet()) {
      builder.append("\n  ");
      builder.append(id.asString());
      builder.append(": ");
      builder.append(_referrers.get(id));
    }
    return builder.toString();
  }
  
  private RepositoryItemID _id;
  private ItemStorageType _type;
  private String _type_detail;
  private Map<RepositoryItemID,String> _referrers = new HashMap<RepositoryItemID,String>();
  
  private static final long serialVersionUID = -2509926136148498942L;

}

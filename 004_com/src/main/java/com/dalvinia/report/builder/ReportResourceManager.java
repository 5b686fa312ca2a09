package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

import java.util.HashMap;
import java.util.Set;

public class ReportResourceManager {
  /**
   * Registers a resource with the report and assigns it a unique ID.
   * @param resource is the resource to register.
   * @return the ID of the resource, or the ID of an equal resource that was already registered.
   */
  public String registerResource(ReportResource resource) {
    String sanitized_name = sanitizeResourceName(resource.getName());
    
    String extension = MimeTypeMap.getFileExtensionForMimeType(
      new HeaderValueAttributesMap(resource.getContentType()).getBaseValue()
      );
    
    String id = sanitized_name + extension;
    
    // The ID is built from the resource name and the extension for its mime type.
    // If the ID is already taken by an equal resource, that ID is returned. If it is
    // taken by a different resource, a numeric suffix is appended until the ID is unique.
    
    int name_index = 0;
    ReportResource existing_resource = _resources.get(id);
    while (existing_resource != null) {
      if (resource.equals(existing_resource)) {
        return id;
      }
      
      name_index++;
      
      id = sanitized_name + "-" + name_index + extension;
      
      existing_resource = _resources.get(id);
    }
    
    // finally got a unique ID
    resource.setId(id);
    _resources.put(id, resource);
    
    if (_name_to_id_map.get(resource.getName()) == null) {
      _name_to_id_map.put(resource.getName(), id);
    }
    
    return id;
  }
  
  /**
   * Gets the resource registered under the root section's name.
   */
  public ReportResource getResource() {
    return _resources.get(RootSection.NAME);
  }
  
  public ReportResource getResource(String id) {
    ReportResource resource = _resources.get(id);
    if (resource == null) {
      resource = getResourceByName(id);
    }
    
    return resource;
  }
  
  public ReportResource getResourceByName(String name) {
    return _resources.get(_name_to_id_map.get(name));
  }
  
  public Set<String> getResourceNames() {
    return _resources.keySet();
  }
  
  public int getNumberResources() {
    return _resources.size();
  }
  
  public Set<String> getResourceIds() {
    return _resources.keySet();
  }

  /**
   * Replaces the dots in a resource name with underscores.
   * @param name
   * @return
   */
  private String sanitizeResourceName(String name) {
    return name.replace('.', '_');
  }
  
  // ================================================================================
  // data
  // ================================================================================
  private HashMap<String, ReportResource> _resources = new HashMap<String, ReportResource>();
  private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();
  private HashMap<String, Integer> _name_to_index_map = new HashMap<String, Integer>();
}

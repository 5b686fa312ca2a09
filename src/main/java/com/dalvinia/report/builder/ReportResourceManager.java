package com.dalvinia.report.builder;

import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

import java.util.HashMap;
import java.util.Set;

/**
 * Registry of resources keyed by id, with a name-to-first-id map and a per-name counter for
 * resolving name clashes.
 */
public class ReportResourceManager
{
   /**
    * Register a resource, and get it's associated Id back so that it can be rendered with the template engine
    * or exported appropraitely.
    *
    * The resource's Name becomes it's look up reference
    */
   public String registerResource(ReportResource resource)
   {
      // Dots become underscores so the extension is the only dot in the id. For example, "a.b"
      // gives "a_b" plus the extension.
      String sanitized_name = sanitizeResourceName(resource.getName());
      String extension = MimeTypeMap.getFileExtensionForMimeType(new HeaderValueAttributesMap(resource.getContentType()).getBaseValue());
      String id = sanitized_name + extension;
      ReportResource existing_resource = _resources.get(id);

      int name_index = 0;
      // An equal resource already registered under the candidate id is reused without registering
      // again. A different one forces a numbered id.
      while (existing_resource != null)
      {
         // check our resource to see if it is the same as one that
         // is registered.
         if (resource.equals(existing_resource))
            return id;
         else
         {
            // not equal...names match but objects don't.
            // whatever the objects are, they need different names
            // so we assign an index on the name
            if (name_index == 0)
            {
               // The first clash starts at index 1, and later clashes in the same call just
               // increment, so an equal resource under a numbered id is found. For example,
               // "Chart.png" taken gives "Chart-1.png"; if that is taken too, "Chart-2.png".
               name_index = 1;
            }
            else
               name_index++;
         }

         // we didn't find a match and the index was bumped up.
         // construct a new id with the new name index and look for a match again...
         id = sanitized_name + "-" + name_index + extension;
         existing_resource = _resources.get(id);
      }

      // if we got here, then the resource's name doesn't exist yet in the registry, so
      // we add it and return its immediately relevant Id
      if (name_index > 0)
      {
         Integer last_index = _name_to_index_map.get(sanitized_name);
         if (last_index == null || last_index.intValue() < name_index)
            _name_to_index_map.put(sanitized_name, name_index);
      }
      resource.setId(id);
      // The id is set on the resource before storing, so getUrl() works for every registered
      // resource.
      _resources.put(id, resource);

      // only register the section name mapping the first time
      if (_name_to_id_map.get(resource.getName()) == null)
         _name_to_id_map.put(resource.getName(), id);

      return id;
   }

   /**
    * Fetch the resource registered under the root section's name
    */
   public ReportResource getResource()
   {
      // The root is registered under its name plus an extension ("Master.html"), so it is found by name.
      return getResourceByName(RootSection.NAME);
   }

   public ReportResource getResource(String id)
   {
      // Ids are tried first, then names.
      ReportResource resource = _resources.get(id);
      if (resource == null)
         resource = getResourceByName(id);
      
      return resource;
   }

   public ReportResource getResourceByName(String name)
   {
      // An unknown name yields a null id, and the lookup then returns null.
      return _resources.get(_name_to_id_map.get(name));
   }

   public Set<String> getResourceNames()
   {
      // This is the live key view of the map. Registering while it is being iterated throws
      // ConcurrentModificationException, which ReportExporter handles.
      return _resources.keySet();
   }
   
   public int getNumberResources() { return _resources.size();}

   public Set<String> getResourceIds()
   {
      return _resources.keySet();
   }

   private String sanitizeResourceName(String name)
   {
      return name.replace('.', '_');
   }

   private HashMap<String, ReportResource> _resources = new HashMap<String, ReportResource>();
   private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();
   private HashMap<String, Integer> _name_to_index_map = new HashMap<String, Integer>();
}

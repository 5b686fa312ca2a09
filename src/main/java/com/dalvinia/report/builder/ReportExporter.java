package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Exports a Report by iteratively writing its registered resources to the destination,
 * one resource per call to doWork().
 *
 *
 */
public class ReportExporter
{
   /**
    * Construct a ReportExporter with the given configuration.  The resources are taken from the
    * resource manager of the configured report.
    */
   public ReportExporter(ReportExportConfig config)
   {
      _config = config;
      _manager = _config._report.getResourceManager();
   }

   /**
    * Finished once the number of written names reaches the manager's count. Resources registered
    * during the export raise that target.
    */
   public boolean hasMoreWork()
   {
      if (_rendered_resources.size() < _manager.getNumberResources())
         return true;

      return false;
   }

   public String doWork() throws Exception
   {
      // The destination is prepared lazily, on the first call only.
      if (!_destination_prepped)
         prepareDestination();

      String resource_name = null;
      try
      {
         // The iterator is kept between calls so each call resumes where the last one stopped and
         // writes at most one resource.
         if (_key_iterator ==  null)
            _key_iterator = _manager.getResourceNames().iterator();
         while (_key_iterator.hasNext())
         {
            try
            {
               String name = _key_iterator.next();
               // Skips names already written. This is needed after the iterator restarts from the
               // beginning.
               Object done = _rendered_resources.get(name);
               if (done != null)
                  continue;
   
               ReportResource resource = _manager.getResource(name);
               writeResource(resource, name);
   
               // Only the key's presence matters; the value is never read as data.
               _rendered_resources.put(name, name);
               _work_done++;
               resource_name = name;
               break;
            }
            catch (ConcurrentModificationException e)
            {
               // reset iterator if the resources change while we're doing work
               _key_iterator = _manager.getResourceNames().iterator();
            }
         }
         // After a full pass the iterator is dropped, so the next call starts a fresh pass that
         // sees resources added meanwhile.
         if (!_key_iterator.hasNext())
            _key_iterator = null;
      }
      catch (ConcurrentModificationException e)
      {
         // Terminate processing when the resources are changing
      }
      // Null when this call wrote nothing, either because nothing was left or because the
      // resources kept changing.
      return resource_name;
   }


   
   protected void prepareDestination() throws IOException
   {
      if (!_config._destination.exists())
         _config._destination.mkdir();
      _destination_prepped = true;
   }

   protected void writeResource(ReportResource resource, String name) throws Exception
   {
      // The resource name is used directly as the file name inside the destination directory.
      resource.writeContent(new File(_config._destination, name));
   }

   public int workToDo()
   {
      // Can grow while exporting, since it reads the live resource count.
      return _manager.getNumberResources();
   }
   
   public int workDone()
   {
      return _work_done;
   }

   public void close() throws IOException
   {
      _key_iterator = null;
   }

   private boolean _destination_prepped = false;
   protected ReportExportConfig _config;
   private HashMap<String, String> _rendered_resources = new HashMap<String, String>();
   private ReportResourceManager _manager;
   private Iterator<String> _key_iterator;
   private int _work_done = 0;
}

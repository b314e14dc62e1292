package com.oracle.cie.gdr.packaging;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.List;

/**
 * A component's file map as it is packaged: its file targets are the files taken from the source
 * home into the ship home or the component archive. The file map may come from an extension of
 * the component, which is then the file map's component.
 */
public class PackagerComponentTarget extends ComponentTarget
{
   private final Component _fileMapComponent;
   private final Mode _mode;
   /**
    * Null until the first getFileTargets call that succeeds.
    */
   private List<FileTarget> _fileTargets;

   /**
    * @param component the component
    * @param componentFileMap the component's file map
    * @param servicesHolder the services holder
    * @param mode the packaging mode
    */
   public PackagerComponentTarget(Component component, FileMap componentFileMap, ServiceHolder servicesHolder,
                                  Mode mode)
   {
      // Here the component itself holds the file map, and the location mapping is not known
      // (null).
      this(component, componentFileMap, servicesHolder, mode, component, null);
   }

   /**
    * @param component the component
    * @param componentFileMap a file map of the component or of one of its extensions
    * @param servicesHolder the services holder
    * @param mode the packaging mode
    * @param fileMapComponent the component or extension whose definition holds the file map
    * @param locationMapping the directory the file map's symbol maps to, or null if not known
    */
   public PackagerComponentTarget(Component component, FileMap componentFileMap, ServiceHolder servicesHolder,
                                  Mode mode, Component fileMapComponent, Mapping locationMapping)
   {
      super(component, componentFileMap, servicesHolder, locationMapping);
      _mode = mode;
      _fileMapComponent = fileMapComponent;
   }

   /**
    * @return the component or extension whose definition holds the file map (e.g. to find the
    *         component archive it is packaged into)
    */
   public Component getFileMapComponent()
   {
      return _fileMapComponent;
   }

   /**
    * Expands the file map on first use (repository entries, rules) and lists the files to
    * package.
    */
   @Override
   public synchronized List<FileTarget> getFileTargets() throws GdrException
   {
      // The expansion runs once under the lock, so concurrent callers do not expand twice. If it
      // throws, nothing is cached and the next call tries again. Callers share the cached list.
      if (_fileTargets == null)
      {
         _fileTargets = ComponentHelper.getInstance().getFilesForPackaging(this, _mode);
      }
      return _fileTargets;
   }
}

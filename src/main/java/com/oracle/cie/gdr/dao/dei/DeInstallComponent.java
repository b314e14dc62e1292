package com.oracle.cie.gdr.dao.dei;

import java.util.List;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

/**
 * A component whose install added files beyond its own, to remove when it is deinstalled: equal by
 * name and version.
 */
public class DeInstallComponent extends Reference
{
   /**
    * @param dataHandler the component's element
    */
   public DeInstallComponent(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the component name
    * @param version the component version
    */
   public DeInstallComponent(String name, String version)
   {
      // Components use the "component" element; DeInstallFeature reaches the same constructor with
      // "feature".
      this("component", name, version);
   }

   /**
    * @param element the element name
    * @param name the name
    * @param version the version
    */
   protected DeInstallComponent(String element, String name, String version)
   {
      this(DeInstallInfoHelper.getInstance().create(element));
      setName(name);
      setVersion(version);
   }

   /**
    * @return a new list of the extra files, never null
    */
   public List<DeInstallInfoFile> getFiles()
   {
      // A new list on every call; to change the files, edit a list and pass it to setFiles.
      return getComplexValueWrappedList("file", DeInstallInfoFile.class);
   }

   /**
    * @param files the extra files
    */
   public void setFiles(List<DeInstallInfoFile> files)
   {
      setComplexValueWrappedList("file", files);
   }
}

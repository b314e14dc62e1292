package com.oracle.cie.gdr.dao.dei;

import java.util.List;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;

/**
 * A feature set whose install added files beyond its own, to remove when it is deinstalled: equal by
 * name and version.
 */
public class DeInstallFeature extends Reference
{
   /**
    * @param dataHandler the feature set's element
    */
   public DeInstallFeature(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param name the feature set name
    * @param version the feature set version
    */
   public DeInstallFeature(String name, String version)
   {
      this(DeInstallInfoHelper.getInstance().create("feature"));
      setName(name);
      setVersion(version);
   }

   /**
    * @return a new list of the extra files, never null
    */
   public List<DeInstallInfoFile> getFiles()
   {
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

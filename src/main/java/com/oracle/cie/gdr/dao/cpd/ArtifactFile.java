package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.nio.NioHelper;

import java.nio.file.Path;

/**
 * The artifact type (e.g. "config") of one installed file of a component.
 */
public class ArtifactFile extends AbstractDataHandlerWrapper
{
   public ArtifactFile(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @param path the destination of the file, relative to the home
    * @param type the artifact type name
    */
   public ArtifactFile(Path path, String type)
   {
      this(ComponentHelper.getInstance().create("artifact-file"));
      // Kept as a string and re-parsed in matches; a null path throws here.
      setAttribute("path", path.toString());
      setAttribute("type", type);
   }

   /**
    * @return the artifact type name
    */
   public String getType()
   {
      return getStringAttribute("type");
   }

   /**
    * @param dest the destination of a file target, relative to the home
    * @return true if it denotes the same path as this file
    */
   public boolean matches(String dest)
   {
      String path = getStringAttribute("path");
      // A null dest or a missing path attribute never matches. Both sides become Path objects and
      // compare with Path.equals, not as strings.
      return (dest != null) && (path != null) &&
             NioHelper.getInstance().getPath(dest).equals(NioHelper.getInstance().getPath(path));
   }
}

package com.oracle.cie.gdr.external;

/**
 * A component of a label map (the map of a source home's components).
 */
public interface LabelMapComponent
{
   /**
    * @return the component name
    */
   String getName();

   /**
    * @return the component version
    */
   String getVersion();
}

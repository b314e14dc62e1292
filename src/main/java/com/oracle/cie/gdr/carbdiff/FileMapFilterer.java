package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;

/**
 * Chooses the file maps of a patched component archive that a component archive difference takes
 * into account.
 */
public interface FileMapFilterer
{
   /**
    * @param component the patched component
    * @param fileMap one of its file maps
    * @return true if the file map is compared (or, when diffing is bypassed, taken whole)
    */
   boolean accept(Component component, FileMap fileMap);
}

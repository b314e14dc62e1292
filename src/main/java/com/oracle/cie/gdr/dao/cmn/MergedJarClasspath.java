package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The {@code classpath-jars} of a merged jar library: the jars its rules select are not merged
 * but put on the Class-Path of the merged jar.
 */
public class MergedJarClasspath extends AbstractDataHandlerWrapper
{
   public MergedJarClasspath(IDataHandler dataHandler)
   {
      super(dataHandler);
   }

   /**
    * @return the rules selecting the class path jars
    */
   public List<MergeSelection> getIncludes()
   {
      // A jar selected here leaves the merge and goes on the Class-Path.
      return getComplexValueWrappedList("include", MergeSelection.class);
   }

   /**
    * @return the rules keeping jars merged even when an include selects them
    */
   public List<MergeSelection> getExcludes()
   {
      // An exclude overrides an include: a jar selected by both stays merged and is not put on the
      // Class-Path.
      return getComplexValueWrappedList("exclude", MergeSelection.class);
   }
}

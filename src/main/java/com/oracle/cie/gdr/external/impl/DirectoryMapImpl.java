package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.external.DirectoryMap;

/**
 * The directory map of a distribution, wrapping its data access object.
 */
public class DirectoryMapImpl implements DirectoryMap
{
   /**
    * Fixed at construction: a map never changes which distribution or meta-data home it belongs
    * to.
    */
   private final com.oracle.cie.gdr.dao.dbd.DirectoryMap _directoryMap;
   private final DistributionImpl _distribution;
   private final MetaDataHome _metaDataHome;

   /**
    * @param directoryMap the directory map data access object
    * @param distribution the distribution the map belongs to
    * @param metaDataHome the meta-data home of the distribution
    */
   DirectoryMapImpl(com.oracle.cie.gdr.dao.dbd.DirectoryMap directoryMap, DistributionImpl distribution,
                    MetaDataHome metaDataHome)
   {
      _directoryMap = directoryMap;
      _distribution = distribution;
      _metaDataHome = metaDataHome;
   }
}

package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares the {@link DistributionLoader}s of each meta-data home, so that a distribution is read
 * once. The loaders of a meta-data home are kept until {@link #clearCache(MetaDataHome)}.
 */
public final class DistributionLoaderFactory
{
   private static final Map<MetaDataHome, Map<String, DistributionLoader>> _cache =
      new HashMap<MetaDataHome, Map<String, DistributionLoader>>();

   private DistributionLoaderFactory()
   {
   }

   /**
    * @param metaDataHome the meta-data home
    * @param name the distribution name
    * @param version the distribution version
    * @return the meta-data home's loader of the distribution, created on first use
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not a valid document
    * @throws GdrException the meta-data home is null, or the distribution cannot be loaded
    */
   public static synchronized DistributionLoader getDistributionLoader(MetaDataHome metaDataHome, String name,
                                                                       String version)
      throws IOException, DataHandlerException, GdrException
   {
      if (metaDataHome == null)
      {
         throw new GdrException("The meta-data home provided was null.");
      }
      Map<String, DistributionLoader> loaders = _cache.get(metaDataHome);
      if (loaders == null)
      {
         loaders = new HashMap<String, DistributionLoader>();
         _cache.put(metaDataHome, loaders);
      }
      String key = name + '\u0000' + version;
      DistributionLoader loader = loaders.get(key);
      if (loader == null)
      {
         loader = new DistributionLoader(metaDataHome, name, version);
         loaders.put(key, loader);
      }
      return loader;
   }

   /**
    * @param metaDataHome the meta-data home
    * @param distribution the distribution
    * @return the meta-data home's loader of the distribution, created on first use
    * @throws IOException a meta-data file cannot be read
    * @throws DataHandlerException a meta-data file is not a valid document
    * @throws GdrException the meta-data home is null, or the distribution cannot be loaded
    */
   public static DistributionLoader getDistributionLoader(MetaDataHome metaDataHome, Distribution distribution)
      throws IOException, DataHandlerException, GdrException
   {
      return getDistributionLoader(metaDataHome, distribution.getName(), distribution.getVersion());
   }

   /**
    * Drops the loaders of a meta-data home, so that its distributions are read again.
    *
    * @param metaDataHome the meta-data home, may be null
    */
   public static synchronized void clearCache(MetaDataHome metaDataHome)
   {
      _cache.remove(metaDataHome);
   }
}

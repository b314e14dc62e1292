package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service giving the legal information of the Maven group ids of components (for the generated
 * POMs). The information of a group id is the class path resource
 * {@code /resources/legalese/<group id>.properties}, with the keys {@code description},
 * {@code url} and {@code inception-year}.
 */
public class ComponentGroupIdService
{
   /** Class path directory of the legal information files. */
   public static final String LEGALESE_DIRECTORY = "/resources/legalese/";

   private static final ComponentGroupIdService _instance = new ComponentGroupIdService();

   /**
    * Threads can share this cache. Two threads asking for a new group id at the same time may both
    * read the file; each stores an equal map.
    */
   private final Map<String, Map<String, String>> _legaleseInformation = new ConcurrentHashMap<String, Map<String, String>>();

   private ComponentGroupIdService()
   {
   }

   /**
    * @return the service
    */
   public static ComponentGroupIdService getInstance()
   {
      return _instance;
   }

   /**
    * @param groupId a Maven group id
    * @return the legal information of the group id (description, url, inception-year); empty if
    *         there is none
    * @throws GdrException if the group id is empty
    * @throws IOException if the information file of the group id cannot be read
    */
   public Map<String, String> getLegaleseInformation(String groupId) throws GdrException, IOException
   {
      if (StringUtil.isNullOrEmpty(groupId, true))
      {
         throw new GdrException("No group id given for the legal information.");
      }
      // The cache key is the untrimmed group id, while the resource name uses the trimmed one. So
      // "a" and " a" are cached separately but read the same file.
      Map<String, String> information = _legaleseInformation.get(groupId);
      if (information == null)
      {
         information = new LinkedHashMap<String, String>();
         try (InputStream in = ComponentGroupIdService.class.getResourceAsStream(LEGALESE_DIRECTORY + groupId.trim() +
                                                                                 ".properties"))
         {
            // A missing resource gives an empty map, which is cached as well, so later calls do
            // not look for the resource again.
            if (in != null)
            {
               Properties properties = new Properties();
               properties.load(in);
               for (String name : properties.stringPropertyNames())
               {
                  information.put(name, properties.getProperty(name));
               }
            }
         }
         // The map is made unmodifiable because the same cached map is handed to every caller.
         information = Collections.unmodifiableMap(information);
         // Nothing is cached when reading throws, so the next call tries the file again.
         _legaleseInformation.put(groupId, information);
      }
      return information;
   }
}

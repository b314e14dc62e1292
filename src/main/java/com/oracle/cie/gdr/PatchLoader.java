package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The patches of one distribution: the patch definitions of a meta-data home that change a
 * component of the distribution's feature sets. They are read on first use and again on
 * {@link #refresh()}.
 */
public class PatchLoader
{
   private final MetaDataHome _metaDataHome;
   private final DistributionTarget _distributionTarget;
   /**
    * Null until the first read. Each refresh replaces the whole set; the set is never changed in
    * place.
    */
   private Set<Patch> _patches;

   /**
    * @param metaDataHome the meta-data home whose patches directory is read
    * @param distributionTarget the distribution the patches must change a component of
    */
   public PatchLoader(MetaDataHome metaDataHome, DistributionTarget distributionTarget)
   {
      _metaDataHome = metaDataHome;
      _distributionTarget = distributionTarget;
   }

   /**
    * Reads the patches again from the meta-data home.
    *
    * @throws IOException a patch definition cannot be read
    * @throws DataHandlerException a patch definition is not a patch document
    */
   public synchronized void refresh() throws IOException, DataHandlerException
   {
      // Built in a fresh set and assigned only at the end, so a failing refresh keeps the previous
      // patches. The LinkedHashSet keeps the order PatchHelper gives and drops equal patches.
      Set<Patch> patches = new LinkedHashSet<Patch>();
      List<ComponentReference> components = _distributionTarget.getComponents();
      for (Patch patch : PatchHelper.getInstance(_metaDataHome.getClassLoader())
                                    .getPatches(_metaDataHome.getGdrMetaDataHomePath()))
      {
         for (ComponentReference component : patch.getComponents())
         {
            // Matching uses ComponentReference equality through List.contains.
            if (components.contains(component))
            {
               patches.add(patch);
               // One shared component is enough; further ones would only add the same patch again.
               break;
            }
         }
      }
      _patches = patches;
   }

   /**
    * @return the distribution's patches, unmodifiable
    * @throws GdrException the patch definitions cannot be read
    */
   public synchronized Set<Patch> getPatches() throws GdrException
   {
      // A failed first read leaves the field null, so the next call reads again.
      if (_patches == null)
      {
         try
         {
            refresh();
         }
         catch (IOException | DataHandlerException e)
         {
            throw new GdrException("Failed to read the patches of " + _distributionTarget.getDistributionName()
                                   + " " + _distributionTarget.getDistributionVersion() + " under "
                                   + _metaDataHome.getGdrMetaDataHomePath(), e);
         }
      }
      // The view wraps the current set. A later refresh assigns a new set, so views handed out
      // earlier keep the old patches.
      return Collections.unmodifiableSet(_patches);
   }

   /**
    * @param patchId a patch id
    * @return the distribution's patch with that id, or null
    * @throws GdrException the patch definitions cannot be read
    */
   public Patch getPatch(String patchId) throws GdrException
   {
      for (Patch patch : getPatches())
      {
         // A null id never matches, so getPatch(null) returns null.
         if (patch.getPatchId() != null && patch.getPatchId().equals(patchId))
         {
            return patch;
         }
      }
      return null;
   }
}

/*
 * Sets up an install session over a patch's component archives, built on the common
 * InstallationSession. The constructor stores the directory map, feature-set map and
 * distributions, then calls init with an empty feature reference set and the given component
 * references. init checks its input and builds a FeatureLoader bounded by the feature-set map's
 * keys. It then resolves the installer distribution info and feeds all of these into a
 * ComponentLoader in INSTALL mode, whose components map seeds the installation states. The getters
 * hand those loaders, maps and distributions to whoever drives the installation.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation session for patch component archives.
 */
public class PatchComponentArchiveInstallationSession
  extends InstallationSession
  implements InstallerSession
{
  private static final Logger _log = Logger.getLogger(PatchComponentArchiveInstallationSession.class
                                                       .getName());

  private DirectoryMap _directoryMap;
  private LabelMap     _labelMap;

  protected FeatureLoader _featureLoader;

  protected InstallerDistributionInfo _installerDistributionInfo;
  
  protected ComponentLoader _componentLoader;
  
  /**
   * Its keys are the candidate feature sets passed to the FeatureLoader in init, so it must be
   * non-null before init runs.
   */
  Map<FeatureSet, Set<Component>> _featureSetMap;
  
  private Map<FeatureSet, Set<DistributionTarget>> _featureToDistributionsMap =
    new HashMap<FeatureSet, Set<DistributionTarget>>();
  
  private Set<Distribution>         _distributions;

  public PatchComponentArchiveInstallationSession(MetaDataHome metaDataHome, Home home,
      Set<Reference> componentRefs, DirectoryMap directoryMap, Set<Integer> platforms, Set<Integer>
      locales, Map<Reference, Component> previouslyLoadedComponents, Map<FeatureSet,
      Set<Component>> featureSetMap, Set<Distribution> distributions)
    throws GdrException, IOException, DataHandlerException
  {
    // home must be non-null because only its path is passed up; the previously loaded components
    // handed to the superclass are read back by init through getPreviouslyLoadedComponents.
    super(metaDataHome, home.getHomePath(),  platforms, locales, previouslyLoadedComponents);
    this._directoryMap = directoryMap;
    // These assignments must come before init, which dereferences _featureSetMap and would throw a
    // NullPointerException if it were still unset.
    this._featureSetMap = featureSetMap;
    this._distributions = distributions;
    init(new HashSet<Reference>(), componentRefs, directoryMap);
  }

  protected void init(Set<Reference> featureRefs, Set<Reference> componentReferences, DirectoryMap
                                                directoryMap)
    throws GdrException, IOException, DataHandlerException
  {
    if (directoryMap == null)
    {
      GdrException ex =
        new GdrException("Directory map was null and is required for installation.");
      _log.throwing(PatchComponentArchiveInstallationSession.class.getName(), "init", ex);
      throw ex;
    }
    
    // From the constructor featureRefs is always an empty set, so on that path this check fails
    // exactly when componentRefs is null or empty.
    if((featureRefs == null || featureRefs.isEmpty()) &&
        (componentReferences == null || componentReferences.isEmpty()))
    {
      GdrException ex = new GdrException("Failed to install component archives because no components or features were provided.");
      _log.throwing(PatchComponentArchiveInstallationSession.class.getName(), "init", ex);
      throw ex;
    }

    // The loader draws from the converted feature references (none when called from the
    // constructor) and the feature-set map's keys. It must exist before the ComponentLoader below,
    // which reads its feature sets through getFeatureLoader.
    this._featureLoader = new FeatureLoader(getMetaDataHome(),
                        FeatureSetHelper.getInstance().convertReferences(featureRefs),
                        this._featureSetMap.keySet());

    if (_log.isLoggable(Level.FINER)) {
      _log.finer("Loaded " + this._featureLoader.getFeatureSets().size() + " feature sets.");
    }

    _installerDistributionInfo  =  InstallerInfoHelper.getInstance().getInstallerDistributionInfo(getInstallerInfo());
    
    // Built last because it reads the feature loader, directory map and installer distribution
    // info assigned above; its components map then becomes the installation states.
    this._componentLoader = new ComponentLoader(getMetaDataHome(),
                                                getServiceHolder(),
                                                Mode.INSTALL,
                                                getFeatureLoader().getFeatureSets(),
                                                getDirectoryMap(),
                                                getInstallerDistributionInfo(),
                                                getLabelMap(),
                                                getPreviouslyLoadedComponents());
    setInstallationStates(this._componentLoader.getComponentsMap());
  }
  
  public Set<Distribution> getDistributions() {
	return _distributions;
  }

  @Override
  public InstallerDistributionInfo getInstallerDistributionInfo()
  {
      return _installerDistributionInfo;
  }
  
  public FeatureLoader getFeatureLoader()
  {
    return this._featureLoader;
  }

  @Override
  public ComponentLoader getComponentLoader()
  {
    return this._componentLoader;
  }

  @Override
  public Set<FeatureSet> getSelectedFeatures()
  {
    return getFeatureLoader().getFeatureSets();
  }

  @Override
  public DirectoryMap getDirectoryMap()
  {
    return this._directoryMap;
  }

  public LabelMap getLabelMap()
  {
    return _labelMap;
  }

@Override
  public DistributionTarget getDistributionTarget()
  {
    // Returns the first target of the first non-empty set met while iterating, or null when every
    // set is empty or the map has no entries. HashMap order is unspecified, so with several
    // non-empty sets the choice is not predictable.
    for (Set<DistributionTarget> targets : this._featureToDistributionsMap.values())
    {
      Iterator<DistributionTarget> iterator = targets.iterator();
      if (iterator.hasNext())
      {
        return iterator.next();
      }
    }
    return null;
  }


/**
* {@inheritDoc}
*/
  @Override
  public void validateInstallation()
    throws DependencyException, GdrException
  {
    // Adds no checks of its own; validation is entirely the superclass's.
    super.validateInstallation();
  }
}

package com.oracle.cie.gdr.external;

import java.io.File;
import java.util.Collection;

/**
 * The inventory of an Oracle home: what is installed in it. Get one from
 * {@link InventoryFactory#getOracleHomeInventory(File)}.
 */
public interface OracleHomeInventory
{
   /**
    * @return the home directory
    */
   File getHomeDir();

   /**
    * @return the installed distributions
    * @throws InventoryException the inventory cannot be read
    */
   Collection<Distribution> getInstalledDistributions() throws InventoryException;

   /**
    * @return the installed feature sets
    * @throws InventoryException the inventory cannot be read
    */
   Collection<FeatureSet> getInstalledFeatureSets() throws InventoryException;

   /**
    * @return the installed components
    * @throws InventoryException the inventory cannot be read
    */
   Collection<Component> getInstalledComponents() throws InventoryException;

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @return the installed feature set, or null
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   FeatureSet getInstalledFeatureSet(String name, String version) throws InventoryException;

   /**
    * @param name the component name
    * @param version the component version
    * @return the installed component, or null
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   Component getInstalledComponent(String name, String version) throws InventoryException;

   /**
    * @param name the distribution name
    * @param version the distribution version
    * @return the installed distribution, or null
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   Distribution getInstalledDistribution(String name, String version) throws InventoryException;

   /**
    * @param name the feature set name
    * @param version the feature set version
    * @return true if the feature set is installed
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   boolean isFeatureSetinstalled(String name, String version) throws InventoryException;

   /**
    * @param name the component name
    * @param version the component version
    * @return true if the component is installed
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   boolean isComponentInstalled(String name, String version) throws InventoryException;

   /**
    * @param name the distribution name
    * @param version the distribution version
    * @return true if the distribution is installed
    * @throws InventoryException the name or version is null, or the inventory cannot be read
    */
   boolean isDistributionInstalled(String name, String version) throws InventoryException;

   /**
    * @param component a component
    * @return the installed distributions holding the component
    * @throws InventoryException the component is null, or the inventory cannot be read
    */
   Collection<Distribution> getInstalledDistributions(Component component) throws InventoryException;

   /**
    * @param featureSet a feature set
    * @return the installed distributions holding the feature set
    * @throws InventoryException the feature set is null, or the inventory cannot be read
    */
   Collection<Distribution> getInstalledDistributions(FeatureSet featureSet) throws InventoryException;

   /**
    * @param component a component
    * @return the installed feature sets holding the component
    * @throws InventoryException the component is null, or the inventory cannot be read
    */
   Collection<FeatureSet> getInstalledFeatureSets(Component component) throws InventoryException;

   /**
    * @param type a feature set type
    * @return the installed feature sets of the type
    * @throws InventoryException the inventory cannot be read
    */
   Collection<FeatureSet> getInstalledFeatureSets(String type) throws InventoryException;

   /**
    * @param type a feature set type
    * @param subtype a feature set sub-type
    * @return the installed feature sets of the type and sub-type
    * @throws InventoryException the inventory cannot be read
    */
   Collection<FeatureSet> getInstalledFeatureSets(String type, String subtype) throws InventoryException;

   /**
    * @param patchId a patch id
    * @return the installed patch with the id, or null
    * @throws InventoryException the id is empty, or the inventory cannot be read
    */
   Patch getInstalledPatch(String patchId) throws InventoryException;

   /**
    * @return the installed patches
    * @throws InventoryException the inventory cannot be read
    */
   Collection<Patch> getInstalledPatches() throws InventoryException;

   /**
    * @param component a component
    * @return the installed patches of the component
    * @throws InventoryException the component is null, or the inventory cannot be read
    */
   Collection<Patch> getInstalledPatches(Component component) throws InventoryException;

   /**
    * @param featureSet a feature set
    * @return the installed patches of the feature set's components
    * @throws InventoryException the feature set is null, or the inventory cannot be read
    */
   Collection<Patch> getInstalledPatches(FeatureSet featureSet) throws InventoryException;

   /**
    * @param distribution a distribution
    * @return the installed patches of the distribution's components
    * @throws InventoryException the distribution is null, or the inventory cannot be read
    */
   Collection<Patch> getInstalledPatches(Distribution distribution) throws InventoryException;

   /**
    * @param patchId a patch id
    * @return true if the patch is installed
    * @throws InventoryException the inventory cannot be read
    */
   boolean isPatchInstalled(String patchId) throws InventoryException;

   /**
    * Reads the inventory of the home again.
    *
    * @throws InventoryException the inventory cannot be read
    */
   void refresh() throws InventoryException;

   /**
    * @return the global unique id of the home
    * @throws InventoryException the inventory cannot be read
    */
   String getGlobalUniqueID() throws InventoryException;

   /**
    * @return true if the home is federated with other homes
    * @throws InventoryException the inventory cannot be read
    */
   boolean isFederatedHome() throws InventoryException;

   /**
    * @param relationship the relationship the federated homes have with this home
    * @param includeSelf whether this home's inventory is included
    * @return the inventories of the federated homes, direct ones first
    * @throws InventoryException an inventory cannot be read
    */
   Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship,
                                                                     boolean includeSelf)
      throws InventoryException;

   /**
    * @param relationship the relationship the federated homes have with this home
    * @param sorting the order of the inventories
    * @param includeSelf whether this home's inventory is included
    * @return the inventories of the federated homes
    * @throws InventoryException an inventory cannot be read
    */
   Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship,
                                                                     FederatedSorting sorting, boolean includeSelf)
      throws InventoryException;
}

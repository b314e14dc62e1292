package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.packaging.DistributionPackager;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.RestException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;

public class PatchAttachmentInfoHelper extends GdrHelper<PatchAttachmentInfo>
{
    private static final Logger _log = Logger.getLogger(PatchAttachmentInfo.class.getName());
    
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pai";
    public static final String PATCH_ATTACHMENT_INFO = "patch-attachment-info";
    public static final String PATCH_ATTACHMENT_INFO_DIR = "info";
    public static final String PATCH_ATTACHMENT_INFO_FILE_NAME = "patch-attachment-info.xml";
    public static final String PATCH_ATTACHMENTS_DIR = "swflib";
    public static final String STAGER_ARG_PATCH_ATTACHMENTS_LOCATION = "PATCH_ATTACHMENTS_LOCATION";
    public static final String MOS_USERNAME = "MOS_USERNAME";
    public static final String MOS_PASSWORD = "MOS_PASSWORD";
    public static final String STOP_ON_FAILURE = "STOP_ON_FAILURE";
    
    private static PatchAttachmentInfoHelper _instance;

    /**
     * Get the shared helper instance.
     *
     * @returns instance The helper instance
     */
    public static PatchAttachmentInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new PatchAttachmentInfoHelper(null);
        }
        
        return _instance;
    }

    /**
     * Get helper instance for the supplied class loader context.
     *
     * @param classLoader The classloader to use
     *
     * @return instance The helper instance
     */
    public static PatchAttachmentInfoHelper getInstance(ClassLoader classLoader)
    {
        if (classLoader == null)
        {
            return getInstance();
        }

        return new PatchAttachmentInfoHelper(classLoader);
    }
    
    /**
     * Construct a new PatchAttachmentInfoHelper object.
     */
    protected PatchAttachmentInfoHelper(ClassLoader classLoader)
    {
        super(PatchAttachmentInfo.class, classLoader);
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public String getRootElement()
    {
        return PATCH_ATTACHMENT_INFO;
    }

    @Override
    public String getPath()
    {
        return PATCH_ATTACHMENT_INFO_DIR;
    }

    /**
     * Get patch-attachment-info.xml file within the given GDR Meta-Data home
     *
     * @param metaDataRoot The GDR Meta-Data home
     * @returns file The patch-attachment-info.xml file
     */
    public File getPatchAttachmentInfoFile(File metaDataRoot)
    {
        return new File(metaDataRoot,getPath()+File.separator+PATCH_ATTACHMENT_INFO_FILE_NAME);
    }

    /**
     * Get patch-attachments directory within the given GDR Meta-Data home
     *
     * @param metaDataRoot The GDR Meta-Data home
     * @returns dir The patch-attachments directory location
     */
    public File getPatchAttachmentsLocation(File metaDataRoot)
    {
        return new File(metaDataRoot,PATCH_ATTACHMENTS_DIR);
    }

    /**
     * Get patch-attachments directory within the given GDR Meta-Data home
     *
     * @param metaDataRoot The GDR Meta-Data home
     * @returns dir The patch-attachments directory location
     */
    public Path getPatchAttachmentsLocation(Path metaDataRoot)
    {
        return metaDataRoot.resolve(PATCH_ATTACHMENTS_DIR);
    }

    /**
     * Get the patch-attachment-info instance for the patch attachment info file
     * given
     *
     * @param patchAttachmentInfoFile The patch attachment info file
     * @returns Feature PatchAttachmentInfo The patch attachment info instance
     */
    public PatchAttachmentInfo getPatchAttachmentInfo(File patchAttachmentInfoFile)
        throws IOException, DataHandlerException, GdrException
    {
         return this.getPatchAttachmentInfo(NioHelper.getInstance().getPath(patchAttachmentInfoFile));
    }
    
    /**
     * Get the patch-attachment-info instance for the patch attachment info file
     * given
     *
     * @param patchAttachmentInfoFile The patch attachment info file
     * @returns Feature PatchAttachmentInfo The patch attachment info instance
     */
    public PatchAttachmentInfo getPatchAttachmentInfo(Path patchAttachmentInfoFile)
        throws IOException, DataHandlerException, GdrException
    {
        // Ensure arguments are valid
        if (patchAttachmentInfoFile == null || !Files.exists(patchAttachmentInfoFile)
            || Files.isDirectory(patchAttachmentInfoFile))
        {
            GdrException ex = new GdrException(
                    "Patch attachment info file specified was invalid: " + patchAttachmentInfoFile);
            _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchAttachmentInfo", ex);
            throw ex;
        }

        PatchAttachmentInfo patchAttachmentInfo =
            getRootWrapper(patchAttachmentInfoFile);

        return patchAttachmentInfo;
    }

    /**
     * Generate patch metadata using applicablePatches given.
     *
     * @param stageLocation GDR stage location.
     * @param applicablePatches Applicable patches.
     * @param stopOnFailure stop on fail flag.
     * @returns PathAttachmentInfo
     */
    public PatchAttachmentInfo generatePatchAttachmentInfo(File stageLocation,
                                                           HashMap<String, Patch> applicablePatches,
                                                           boolean stopOnFailure)
        throws GdrException
    {
        //The stage location is where the patch attachments will be extracted.
        File attachmentsLocation = getPatchAttachmentsLocation(stageLocation.getParentFile());
        List<PatchInfo> patchInfos = new ArrayList<>();

        if ((applicablePatches != null) && (!applicablePatches.isEmpty()))
        {
            Iterator<String> applicablePatchesIt =
                applicablePatches.keySet().iterator();

            while (applicablePatchesIt.hasNext())
            {
                String patchLocation = applicablePatchesIt.next();
                File patchZipFile = new File(patchLocation).getParentFile();

                try
                {
                    Patch patchObj = applicablePatches.get(patchLocation);
                    PatchInfo patchInfo = new PatchInfo();
                    patchInfo.setId(patchObj.getPatchId());

                    //Create component reference list
                    Iterator<PatchInventory.Component> components = patchObj.getComponents().iterator();
                    while (components.hasNext())
                    {
                        PatchInventory.Component component = components.next();
                        patchInfo.addComponent(new Reference(
                            component.getName(),
                            component.getVersion()));
                    }

                    patchInfos.add(patchInfo);
                    FileCopy.copy(patchZipFile,
                                  new File(attachmentsLocation,patchZipFile.getName()),
                                  true);
                }
                catch (Exception anyException)
                {
                    GdrException gdrException =
                        new GdrException("There was a problem generating patch attachment info.", anyException);
                    _log.log(Level.WARNING, "There was a problem generating patch attachment info.", anyException);

                    if (stopOnFailure)
                    {
                        throw gdrException;
                    }
                }
            }

            PatchAttachmentInfo patchAttachmentInfo = new PatchAttachmentInfo();
            patchAttachmentInfo.setPatchInfos(patchInfos);
            return patchAttachmentInfo;
        }
        else
        {
            _log.warning("Patch attachment metadata was not generated due to not having applicable patches.");
            return null;
        }
    }
    
    /**
     * Returns a List of PatchInfo objects for each patch demanded by the distribution.
     * 
     * @param repositoryService service instance.
     * @param stageLoc GDR stage location.
     * @param distributionInfo distribution info object.
     * @param componentList set of components in the distribution.
     * @param platforms set of supported platforms.
     * @returns List<PatchInfo> PatchInfo objects created.
     */
    public List<PatchInfo> getPatchInfos(RepositoryService repositoryService,
                                                  File stageLoc,
                                                  DistributionInfo distributionInfo,
                                                  Set<Component> componentList,
                                                  Set<Integer> platforms)
        throws GdrException
    {
        List<PatchInfo> patchInfos = new ArrayList<>();

        //The stage location is where the patch attachments will be extracted.
        File metaDataHome = stageLoc.getParentFile();
        File attachmentsLocation = getPatchAttachmentsLocation(metaDataHome);
        Boolean stopOnFailure = true;
        
        if (!StringUtil.isNullOrEmpty(repositoryService.getVariableResolverService().get(STOP_ON_FAILURE)))
        {
            stopOnFailure = Boolean.parseBoolean(repositoryService.getVariableResolverService().get(STOP_ON_FAILURE));
        }
        
        Set<Reference> components = new HashSet<>();
        
        for(Component component: componentList)
        {
            components.add(new Reference(component.getName(), component.getVersion()));
        }
        
        List<File> patches = new ArrayList<>();
        
        try
        {
            patches = getPatches(repositoryService, distributionInfo, platforms);
        }
        catch (GdrException exception)
        {
            _log.warning("Unable to process attached patches.");
            _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchInfos", exception);
            
            if (stopOnFailure)
            {
                throw exception;
            }
        }
        
        HashMap<String, Patch> applicablePatches =
            getApplicablePatches(patches, components, stopOnFailure);
        
        Iterator<String> applicablePatchesIt = applicablePatches.keySet().iterator();
        
        while (applicablePatchesIt.hasNext())
        {
            String patchLocation = applicablePatchesIt.next();
            File patchZipFile = new File(patchLocation).getParentFile();
            Patch patchObj = applicablePatches.get(patchLocation);
            PatchInfo patchInfo = new PatchInfo();
            patchInfo.setId(patchObj.getPatchId());

            //Create component reference list
            Iterator<PatchInventory.Component> componentIt = patchObj.getComponents().iterator();
            
            while (componentIt.hasNext())
            {
                PatchInventory.Component component = componentIt.next();
                patchInfo.addComponent(new Reference(
                    component.getName(),
                    component.getVersion()));
            }

            patchInfos.add(patchInfo);
            
            try
            {
                FileCopy.copy(
                    patchZipFile,
                    new File(attachmentsLocation,patchZipFile.getName()),
                    true);
            }
            catch (IOException exception)
            {
                _log.warning("There was a problem while copying patch:  "+ patchZipFile);
                GdrException ex =
                    new GdrException("There was a problem while copying patch:  " + patchZipFile, exception);
                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getPatchInfos", ex);

                if (stopOnFailure)
                {
                    throw ex;
                }
            }
        }
        
        
        
        return patchInfos;
    }
    
    /**
     *
     * @param distributionName distribution name from the command line
     * @param distributionVersion the distribution version from the command line
     * @param gdrHome the GDR repository location
     * @param stopOnFailure stop on fail flag.
     * @return HashMap<String, Patch> patches with better information.
     */
    public HashMap<String,Patch> getApplicablePatches(List<File> patches,
                                                      File gdrHome,
                                                      String distributionName,
                                                      String distributionVersion,
                                                      boolean stopOnFailure)
        throws GdrException
    {
        Set<Reference> components = new HashSet<>();
        try
        {
            Distribution distribution =
                DistributionHelper.getInstance(getClassLoader()).getDistribution(gdrHome,
                                                                                 distributionName,
                                                                                 distributionVersion);
            Set<FeatureSet> featureSets =
                DistributionHelper.getInstance(getClassLoader()).getFeatureSets(distribution, gdrHome);
            for(FeatureSet featureset : featureSets)
            {
                for(ComponentReference component : featureset.getComponentReferences())
                {
                    components.add(new Reference(component.getName(), component.getVersion()));
                }
            }
        }
        catch(Exception e)
        {
            if (stopOnFailure)
            {
                _log.warning(e.getMessage());
                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", e);
                throw new GdrException(e);
            }
        }
        
        HashMap<String, Patch> applicablePatches =
            getApplicablePatches(patches, components, stopOnFailure);
        
        return applicablePatches;
    }
    
    /**
     *
     * @param distributionName distribution name from the command line
     * @param distributionVersion the distribution version from the command line
     * @param metaDataHome the meta-data home object
     * @param stopOnFailure stop on fail flag.
     * @return HashMap<String, Patch> patches with better information.
     */
    public HashMap<String,Patch> getApplicablePatches(List<File> patches,
                                                      MetaDataHome metaDataHome,
                                                      String distributionName,
                                                      String distributionVersion,
                                                      boolean stopOnFailure)
        throws GdrException
    {
        Set<Reference> components = new HashSet<>();
        try
        {
            DistributionHelper distributionHelper = DistributionHelper.getInstance(getClassLoader());
            Distribution distribution =
                distributionHelper.getDistribution(metaDataHome,
                                                   distributionName,
                                                   distributionVersion);
            Set<FeatureSet> featureSets =
                distributionHelper.getFeatureSets(distribution, metaDataHome);
            for (FeatureSet featureset : featureSets)
            {
                for(ComponentReference component : featureset.getComponentReferences())
                {
                    components.add(new Reference(component.getName(), component.getVersion()));
                }
            }
        }
        catch(Exception e)
        {
            if (stopOnFailure)
            {
                _log.warning(e.getMessage());
                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", e);
                throw new GdrException(e);
            }
        }
        
        HashMap<String, Patch> applicablePatches =
            getApplicablePatches(patches, components, stopOnFailure);
        
        return applicablePatches;
    }
    
    /**
     * This method uses the OPatch APIs to find if the patches are vaild to be 
     * attached to the distribution.
     * @param patches the patches from the distribution.
     * @param components the list of components in the distribution
     * @param stopOnFailure stop on fail flag
     * @return The applicable patches, each under its id below the path of the archive that holds it
     * @throws GdrException thrown when an error occurs.
     */
    private HashMap<String,Patch> getApplicablePatches(List<File> patches, 
                                                       Set<Reference> components,
                                                       Boolean stopOnFailure)
                                                       throws GdrException
    {
        File tempDir = null;
        HashMap<String,Patch> applicablePatches = new HashMap<>();
        
        try
        {
            try
            {
                tempDir = Files.createTempDirectory(null).toFile();
            }
            catch (IOException ioException)
            {
                GdrException ex = 
                    new GdrException("Unable to create temporary directory to store patches.", ioException);
                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches.", ioException);
                throw ex;
            }
            
            if (patches != null && !patches.isEmpty())
            {
                PatchFactory fac = BasePatchFactory.instance();

                Iterator<File> patchZipFileIterator = patches.iterator();

                while (patchZipFileIterator.hasNext())
                {
                    File patchZipFile = patchZipFileIterator.next();

                    File patchExtractLocation = new File(tempDir,patchZipFile.getName());

                    Map<String, String> extractedPatches = null;

                    try
                    {
                        PatchHelper.getInstance(getClassLoader()).extractPatch(patchZipFile,patchExtractLocation);
                        extractedPatches = PatchHelper.getInstance(getClassLoader()).getPatchLocationMap(patchExtractLocation);
                    }
                    catch (GdrException e)
                    {
                        _log.warning(e.getMessage());
                        _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", e);

                        if (stopOnFailure)
                        {
                            throw e;
                        }
                    }

                    if (extractedPatches != null)
                    {
                        Iterator<Map.Entry<String, String>> patchEntryListIterator =  extractedPatches.entrySet().iterator();

                        while (patchEntryListIterator.hasNext())
                        {
                            Map.Entry<String, String> patchEntry = patchEntryListIterator.next();

                            Patch patchObj;

                            try
                            {
                                patchObj = fac.createPatch(patchEntry.getValue());
                                _log.info("Analysing patch "+patchObj.getPatchId()+"...");
                                Iterator<PatchInventory.Component> componentList = patchObj.getComponents().iterator();
                                
                                boolean containsRequiredComponents = false;
                                boolean optionalComponentsInDistribution = false;
                                boolean requiredComponentsInDistribution = true;
                                Set<Reference> optionalComponents = new HashSet<>();
                                
                                //Verify each component required by the patch.
                                while (componentList.hasNext())
                                {
                                    PatchInventory.Component component = componentList.next();
                                    Reference ref = new Reference(component.getName(), component.getVersion());
                                    
                                    if (!component.isRequired())
                                    {
                                        optionalComponents.add(ref);
                                    }
                                    else
                                    {
                                        containsRequiredComponents = true;
                                        
                                        //If the distribution does not contain the required component the patch
                                        //should not be attached.
                                        if (!components.contains(ref))
                                        {
                                             requiredComponentsInDistribution = false;
                                             String message = "Patch "+patchObj.getPatchId()+" was not attached due to "+component.getName()+":"+component.getVersion()+" component is required.";
                                             _log.warning(message);
                                            
                                             if (stopOnFailure)
                                             {
                                                 GdrException ex = new GdrException(message);
                                                 _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);
                                                 throw ex;
                                             }
                                             
                                             break;
                                        }
                                        else
                                        {
                                            _log.info("Required component "+ref.getName()+" "+ref.getVersion()+" present in distribution.");
                                        }
                                    }
                                }
                                
                                //If there are no required components the patch should at lease have one optional component present in
                                //the distribution and should the go ahead and attach it. All other optional components will be ignored.
                                if (!containsRequiredComponents)
                                {
                                    Iterator<Reference> optionalComponentsIt = optionalComponents.iterator();
                                    
                                    while (optionalComponentsIt.hasNext())
                                    {
                                        Reference ref = optionalComponentsIt.next();
                                        
                                        if (components.contains(ref))
                                        {
                                            optionalComponentsInDistribution = true;
                                            _log.info("Optional component "+ref.getName()+" "+ref.getVersion()+" present in distribution.");
                                        }
                                        else
                                        {
                                            _log.info("Optional component "+ref.getName()+" "+ref.getVersion()+" not present in distribution.");
                                        }
                                    }
                                    
                                    //If no optional components are preset in the distribution, we should fail and not attach the patch.
                                    if (optionalComponentsInDistribution)
                                    {
                                        applicablePatches.put(new File(patchZipFile, patchEntry.getKey()).getPath(),
                                                              patchObj);
                                    }
                                    else
                                    {
                                        String message = "Patch "+patchObj.getPatchId()+" was not attached. There are no required components defined in the patch metadata and none of the optional components are present in current distribution.";
                                        _log.warning(message);
                                        GdrException ex = new GdrException(message);
                                        _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);
                                        if (stopOnFailure)
                                        {
                                            throw ex;
                                        }
                                    }
                                }
                                //If all required components are present in the distribution, we should attach the patch and
                                //ignore optional components.
                                else if (requiredComponentsInDistribution)
                                {
                                    applicablePatches.put(new File(patchZipFile, patchEntry.getKey()).getPath(),
                                                          patchObj);
                                }
                            }
                            catch (PatchNotFoundException |
                                   PatchMetadataLoadingException |
                                   InvalidPatchMetadataException patchException)
                            {
                                _log.warning("There was a problem while parsing patch the metadata of patch: "+ patchZipFile.getPath());
                                GdrException ex = new GdrException("There was a problem while parsing patch the metadata of patch: "+ patchZipFile.getPath());
                                _log.throwing(PatchAttachmentInfoHelper.class.getName(), "getApplicablePatches", ex);

                                if (stopOnFailure)
                                {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            if (tempDir != null)
            {
                Delete.delete(tempDir);
            }
        }
        
        return applicablePatches;
    }
    
    /**
     * Returns a List with the patch zip file for each patch marked for
     * attachment in the distribution-info.xml.
     *
     * @param repositoryService the service used to resolve variables and
     *                          retrieve repository artifacts.
     * @param distributionInfo the DistributionInfo instance.
     * @param platforms the distribution supported platfroms.
     * @return a List with the patch zip files.
     */
    private List<File> getPatches(RepositoryService repositoryService,
                                           DistributionInfo distributionInfo,
                                           Set<Integer> platforms)
        throws GdrException
    {
        List<File> patchListFile = new ArrayList<>();
        
        String patchesLocation =
           repositoryService.getVariableResolverService().get(STAGER_ARG_PATCH_ATTACHMENTS_LOCATION);
        
        if (!StringUtil.isNullOrEmpty(patchesLocation))
        {
            File patchesLocationFile = new File(patchesLocation);
            
            if (patchesLocationFile.exists() && patchesLocationFile.listFiles() != null)
            {
                //Adding patches in the patches location defined by the user.
                patchListFile.addAll(Arrays.asList(patchesLocationFile.listFiles()));
            }
        }
        else
        {
            try
            {
                //Getting the list of patches from the distribution info.
                if (distributionInfo != null)
                {
                    List<com.oracle.cie.gdr.dao.di.Patch> patches =
                            DistributionInfoHelper.getInstance().getPatchesFromDistributionInfo(distributionInfo,
                                                                                                null,
                                                                                                false);
                     
                    if (patches != null && !patches.isEmpty())
                    {
                        Iterator<com.oracle.cie.gdr.dao.di.Patch> patchIterator = patches.iterator();
                        
                        while (patchIterator.hasNext())
                        {
                        com.oracle.cie.gdr.dao.di.Patch patch = patchIterator.next();
                        
                        if (patch.getOuiPlatform() == PlatformInfoHelper.GENERIC_PLATFORM_ID ||
                            platforms.contains(PlatformInfoHelper.GENERIC_PLATFORM_ID) || 
                            platforms.contains(patch.getOuiPlatform()))
                        {
                        try
                        {
                            Artifact patchArtifact =
                            DependencyManagementFactory.getInstance().getArtifact(
                                getPatchGroupId(patch),
                                getPatchArtifactId(patch),
                                DependencyManagementFactory.getInstance().getVersion(),
                                "zip");
                            patchListFile.add(repositoryService.retrieveRepositoryArtifact(patchArtifact,
                                                                                true));
                        }
                        catch(IOException | RestException |
                                         DependencyManagementException |
                                         RepositoryCommonException e)
                            {
                                GdrException ex =
                                    new GdrException("Unable to retrieve repository artifact.", e);
                                _log.throwing(DistributionPackager.class.getName(), "retrievePatches", ex);
                                throw ex;
                            }
                        }
                    }
                }
                }
            }
            catch (OraparamException e) {}
        }
        
        
        return patchListFile;
    }
    
    /**
     * Returns boolean indicating whether the distribution contains any patches.
     * @param gdrHome the GDR repository location
     * @param distributionName distribution name from the command line
     * @param distributionVersion the distribution version from the command line
     * @return boolean indicating the existence of patches in the distribution.
     */
    public boolean distributionContainsPatches(File gdrHome,
                                               String distributionName,
                                               String distributionVersion)
        throws GdrException
    {
        DistributionInfo distributionInfo =
            DistributionInfoHelper.getInstance().getDistributionInfo(gdrHome,
                                                                     distributionName,
                                                                     distributionVersion);
        
        return distributionContainsPatches(distributionInfo);
    }
    
    
    /**
     * Returns boolean indicating whether the distribution contains any patches.
     * @param distributionInfo the distribution info instance.
     * @return boolean indicating the existence of patches in the distribution.
     */
    public boolean distributionContainsPatches(DistributionInfo distributionInfo)
        throws GdrException
    {
        try
        {
            if (distributionInfo == null)
            {
                return false;
            }
            
            List<com.oracle.cie.gdr.dao.di.Patch> patches =
                DistributionInfoHelper.getInstance().getPatchesFromDistributionInfo(distributionInfo,
                                                                                                null,
                                                                                                false);
                     
            if (patches.isEmpty())
            {
                return false;
            }
            
        }
        catch(OraparamException e) { return false; }
        
        return true;
    }
    
    /**
     * Returns the repository group ID of the patch.
     * @param patch patch instance
     * @return the patch group ID.
     */
    public String getPatchGroupId(com.oracle.cie.gdr.dao.di.Patch patch)
    {
        return getPatchGroupId(patch.getId());
    }
    
    /**
     * Returns the repository group ID for the given patch ID.
     * @param patchId patch ID
     * @return the patch group ID.
     */
    public String getPatchGroupId(String patchId)
    {
        return "com.oracle.cie.gdr.patch.mos."+patchId;
    }
    
    /**
     * Returns the repository artifact ID of the patch.
     * @param patch patch instance
     * @return the patch artifact ID.
     */
    public String getPatchArtifactId(com.oracle.cie.gdr.dao.di.Patch patch)
    {
        return getPatchArtifactId(patch.getId(), patch.getRelease(),
                                              patch.getAruPlatform());
    }
    
    /**
     * Returns the repository artifact ID for the given patch data.
     * @param patchId patch ID.
     * @param release patch release.
     * @param platform platform.
     * @return the patch artifact ID.
     */
    public String getPatchArtifactId(String patchId, String release, String platform)
    {
        return "p" + patchId + "_" + release.replace(".", "") + "_" + platform;
    }
    
    /**
     * Returns the patch zip file name.
     * @param patch patch instance
     * @return the patch file name.
     */
    public String getPatchFileName(com.oracle.cie.gdr.dao.di.Patch patch)
    {
        return new StringBuilder().append(getPatchArtifactId(patch)).append(".").append("zip").toString();
    }
}

package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.repository.resolver.RepositoryVersionResolverException;
import com.oracle.cie.rest.RestException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentHelper extends GdrHelper<Component> {

    private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());

    private static String _patchId;

    public Component getComponent(MetaDataHome metaDataHome, LabelMap labelMap, ComponentReference ref,
            InstallerComponentInfo cinfo, Mode mode) throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            GdrException ex = new GdrException("The meta-date home provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (ref == null) {
            GdrException ex = new GdrException("The component reference provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (mode == null) {
            GdrException ex = new GdrException("The mode provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        Component component = null;

        if (metaDataHome.isRepository()) {
            return getComponentArchiveFromRepository(metaDataHome, ref, mode);
        } else if (metaDataHome.isArchive()) {
            component = getComponentArchiveFromArchive(metaDataHome.getComponentMetaDataHome(), ref, metaDataHome, null);

            if (component == null) {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate component definition for \"" + ref + "\" in archive "
                                + metaDataHome.getComponentMetaDataHome());
                _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

                throw ex;
            }

            return component;
        }

        boolean baseRequired = false;
        Path baseInstallDir = null;
        Path baseStageDir = null;

        if (labelMap != null && (mode.isInstallMode() || mode.isShiphomePackagingMode()) && !metaDataHome.isShiphome()) {
            // see if there is a base component top level directory for the
            // component

            Collection<Path> baseTopLevelDirs =
                    LabelMapHelper.getInstance(getClassLoader()).getBaseTopLevelDir(metaDataHome.getSrchomePath(),
                            labelMap, ref);

            if (baseTopLevelDirs != null) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Base top level directories are " + baseTopLevelDirs);
                }

                for (Path baseTopLevelDir : baseTopLevelDirs) {
                    baseInstallDir = getInstallDir(baseTopLevelDir);
                    baseStageDir = getStageDir(baseInstallDir);

                    if (Files.exists(getComponentArchiveDefinitionLocation(baseStageDir, ref))
                            || Files.exists(getComponentDefinitionLabelLocation(baseInstallDir, ref))) {
                        break;
                    }
                }
            } else {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("No base top level directory could not be located in the label map for component: " + ref);
                }
            }

            baseRequired = baseInstallDir != null;
        }

        if (baseInstallDir == null) {
            // default to the meta-data home if we could not locate a base
            // directory for the component

            baseInstallDir = metaDataHome.getInstallDirPath();

            if (_log.isLoggable(Level.FINEST)) {
                _log.finest("No base install directory found, defaulting to " + baseInstallDir);
            }
        }

        if (baseStageDir == null) {
            baseStageDir = metaDataHome.getStageDirPath();
        }

        if (_log.isLoggable(Level.FINE)) {
            _log.fine("Base install directory is " + baseInstallDir);
            _log.fine("Base stage directory is " + baseStageDir);
        }

        // attempt to get base component
        try {
            if (mode.isShiphomePackagingMode() || mode.isInstallMode() || mode.isDeInstallMode()) {
                if ((mode.isDeInstallMode()) || (metaDataHome.isShiphome())) {
                    component =
                            getComponentArchiveFromShipHome(metaDataHome.getComponentMetaDataHomePath(), ref, cinfo);
                } else {
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }
            if (component == null &&
                    (mode.isComponentPackagingMode() || mode.isShiphomePackagingMode() &&
                    Boolean.getBoolean("ComponentHelper.shiphome.packaging.load.unexpanded.components"))) {
                try {
                    component = getComponentFromLabel(baseInstallDir, ref);
                } catch (FileNotFoundException fne) {
                    // a missing definition is reported later if no component
                    // definition is found by the end of the method

                    if (_log.isLoggable(Level.FINEST)) {
                        _log.log(Level.FINEST, "Unable to locate base component definition for \"" + ref
                                + "\" under directory: " + baseInstallDir);
                    }
                }

                // in packaging mode try to fall back onto the carb
                if (component == null && mode.isComponentPackagingMode()) {
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }

            if (component != null) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.fine("Located component definition for \"" + ref + "\" at "
                            + component.getCompDefLocationPath());
                }
            }
        } catch (FileNotFoundException fne) {
            // a missing definition is reported later if no component
            // definition is found by the end of the method

            if (_log.isLoggable(Level.FINEST)) {
                _log.log(Level.FINEST, "Unable to locate base component definition for \"" + ref
                        + "\" under directory: " + baseInstallDir);
            }
        }

        if (baseRequired && component == null) {
            // if a base component was expected but we could not locate one then
            // throw an exception

            FileNotFoundException ex =
                    new FileNotFoundException("Unable to locate base component definition for \"" + ref
                            + "\" under the directory " + baseInstallDir);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        Collection<Path> extInstallDirs = new ArrayList<>();

        // attempt to get any extensions
        if ((mode.isPackagingMode() || mode.isInstallMode()) && !metaDataHome.isShiphome()) {

            ArrayList<Component> extensions = new ArrayList<Component>();

            if (mode.isComponentPackagingMode()) {
                Component extension = getComponentExtensionsFromLabel(baseInstallDir, ref);

                if (extension != null) {
                    extensions.add(extension);
                }
            } else if (mode.isShiphomePackagingMode() || mode.isInstallMode()) {
                if (labelMap != null) {
                    Collection<Path> extTopLevelDirs =
                            LabelMapHelper.getInstance(getClassLoader()).getExtensionTopLevelDirs(
                                    metaDataHome.getSrchomePath(), labelMap, ref);

                    for (Path extTopLevelDir : extTopLevelDirs) {
                        extInstallDirs.add(getInstallDir(extTopLevelDir));
                    }
                }

                if (!extInstallDirs.isEmpty()) {
                    for (Path extInstallDir : extInstallDirs) {
                        Component extension = getComponentArchiveFromLabel(getStageDir(extInstallDir), ref);

                        if (extension != null) {
                            if (component == null || !extension.getCompDefLocationPath().equals(component.getCompDefLocationPath())) {
                                extension.setExtension(true);
                                extensions.add(extension);
                            }
                        }
                    }
                }
            }

            if (!extensions.isEmpty()) {
                // every extension file map must be targeted at a platform
                // and/or locale
                for (Component extComp : extensions) {
                    List<FileMap> filemaps = extComp.getFileMaps();

                    if (filemaps != null && !filemaps.isEmpty()) {
                        for (FileMap filemap : filemaps) {
                            Set<String> platforms = filemap.getPlatforms();
                            Set<String> locales = filemap.getLocales();

                            if ((locales == null || locales.isEmpty())
                                    && (platforms == null || platforms.isEmpty())) {
                                GdrException ex =
                                        new GdrException(
                                                "Component extensions may not contain generic file-maps, "
                                                        + "all file-maps must have at least one platform and/or locale defined: "
                                                        + extComp);
                                _log.throwing(FeatureSetHelper.class.getName(), "getComponent", ex);

                                throw ex;
                            }
                        }
                    }
                }

                // if no base definition was found then the first extension
                // becomes the base definition
                if (component == null) {
                    component = extensions.remove(0);
                }

                if (!extensions.isEmpty()) {
                    // validate the extensions against the base definition
                    for (Component extComp : extensions) {
                        if (!extComp.getName().equals(component.getName())
                                || !extComp.getVersion().equals(component.getVersion())) {
                            GdrException ex =
                                    new GdrException(
                                            "Component extension's name and version did not match. Expected: "
                                                    + component.getName() + " " + component.getVersion() + " Found: "
                                                    + extComp.getName() + " " + extComp.getVersion());
                            _log.throwing(FeatureSetHelper.class.getName(), "getComponent", ex);

                            throw ex;
                        }
                    }

                    // check if we are creating the component archive and if we are
                    // then we should only have generic file maps (no target
                    // specific file maps)

                    if (mode.isComponentPackagingMode() && component.isComponentArchive()) {
                        List<FileMap> baseFileMaps = component.getFileMaps();

                        boolean modified = false;

                        for (Component extComp : extensions) {
                            List<FileMap> extFileMaps = extComp.getFileMaps();

                            if (extFileMaps != null && !extFileMaps.isEmpty()) {
                                for (FileMap extFileMap : extFileMaps) {
                                    Set<String> extPlatforms = extFileMap.getPlatforms();
                                    Set<String> extLocales = extFileMap.getLocales();
                                    String extSymbol = extFileMap.getSymbol();

                                    for (Iterator<FileMap> it = baseFileMaps.iterator(); it.hasNext();) {
                                        FileMap baseFileMap = it.next();

                                        // see if we have a match for the current file
                                        // map symbol and the current component fileMap
                                        // then determine if an extension has any
                                        // target specific platforms or locales that
                                        // overlap and if so remove the target specific
                                        // file map
                                        if (extSymbol.equals(baseFileMap.getSymbol())
                                                && (!extPlatforms.isEmpty() && baseFileMap.getPlatforms().containsAll(
                                                        extPlatforms)
                                                        || !extLocales.isEmpty()
                                                        && baseFileMap.getLocales().containsAll(extLocales))) {
                                            it.remove();
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }

                        // if the component file maps were modified then we need to
                        // set the new list
                        if (modified) {
                            component.setFileMaps(baseFileMaps);
                        }
                    }
                }

                component.setComponentExtensions(extensions);
            }
        }

        if (component == null) {
            if (extInstallDirs.isEmpty()) {
                extInstallDirs.add(baseInstallDir);
            }

            Collection<String> compDirs = new ArrayList<String>();

            for (Path installDir : extInstallDirs) {
                compDirs.add(installDir + File.separator + getComponentLabelDir() + File.separator
                        + getFormattedName(ref.getName()) + File.separator + "...");
            }

            FileNotFoundException ex =
                    new FileNotFoundException(
                            "Unable to locate a component definition (compDef.xml) for \"" + ref
                                    + "\" under the following area(s) " + compDirs);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);

            throw ex;
        }

        if (mode.isPackagingMode()) {
            validateComponentFileMapTargets(component);
        }

        return component;
    }

    public Component getComponentArchiveFromRepository(MetaDataHome metaDataHome, ComponentReference ref, Mode mode)
            throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            throw new GdrException("The meta-data home specified was null.");
        }

        if (ref == null) {
            throw new GdrException("The component reference specified was null.");
        }

        if (!metaDataHome.isRepository()) {
            throw new GdrException("The meta-data home specified was not a repository meta-data home");
        }

        Component baseComponent = null;
        RepositoryService repositoryService = metaDataHome.getRepositoryService();
        RepositoryVersionResolver versionResolver = repositoryService.getRepositoryVersionResolver();

        String compName = ref.getName();

        com.oracle.cie.dependency.mgmt.Version compVersion;

        DependencyManagementFactory dmf = DependencyManagementFactory.getInstance();
        compVersion = dmf.getVersion(ref.getVersion());

        try {
            Artifact componentInfoArtifact = null;
            File compInfoFile = null;

            /* Look up the component info, falling back to the patch component info. */
            try {
                componentInfoArtifact =
                        versionResolver.getComponentInfoArtifact(compName, compVersion.getBaseVersion());
            } catch (RepositoryVersionResolverException e) {
                _log.finer("Unable to locate component info for component " + ref);
            }

            if (componentInfoArtifact == null) {
                try {
                    componentInfoArtifact =
                            versionResolver.getPatchComponentInfoArtifact(compName, compVersion.getBaseVersion());
                } catch (RepositoryVersionResolverException e) {
                    _log.finer("Unable to locate component info for patch component " + ref);
                }
            }

            List<Artifact> carbArtifacts = new ArrayList<>();
            ComponentInfo compInfo = null;

            if (componentInfoArtifact != null) {
                compInfoFile = repositoryService.getArtifactLocation(componentInfoArtifact);

                if (!compInfoFile.exists()) {
                    // if the component info file did not exist then reset
                    // the variable so that we don't have a dangling reference
                    componentInfoArtifact = null;
                    compInfoFile = null;

                    _log.finer("Unable to locate component info for component " + ref);
                } else {
                    compInfo = ComponentInfoHelper.getInstance().getComponentInfo(compInfoFile, false);
                }
            }

            if (compInfo == null || compInfo.isGeneric()) {
                /* Generic carb. */
                Artifact carbArtifact =
                        versionResolver.getComponentArchiveArtifact("com.oracle.cie.gdr.carb", compName,
                                compVersion.getVersion());
                File carbFile = repositoryService.getArtifactLocation(carbArtifact);

                // if we didn't find a base component then try a patch associated
                // with the component
                if (!carbFile.exists()) {
                    carbArtifact =
                            versionResolver.getComponentArchiveArtifact("com.oracle.cie.gdr.patch.carb." + _patchId,
                                    compName, compVersion.getVersion());
                }

                carbArtifacts.add(carbArtifact);
            }

            Set<PlatformInfoHolder> targetPlatforms = null;
            Set<LocaleInfoHolder> targetLocales = null;

            if (compInfo != null) {
                if (mode.isInstallMode()) {

                    targetPlatforms =
                            PlatformInfoHelper.getInstance().getPlatformInfoHolders(
                                    PlatformInfoHelper.getInstance().getCurrentPlatformId());
                    targetLocales = null;
                }

                /* Retrieve targeted platform carbs. */
                List<FileMapTarget> fileMapTargets = compInfo.getFileMapTargets();

                if (fileMapTargets != null && !fileMapTargets.isEmpty()) {
                    for (FileMapTarget fileMapTarget : fileMapTargets) {
                        List<Artifact> targetedCarbArtifacts = new ArrayList<>();
                        Set<String> platforms = fileMapTarget.getPlatforms();
                        Set<String> locales = fileMapTarget.getLocales();

                        if (platforms.isEmpty() && locales.isEmpty()) {
                            continue;
                        }

                        // if we're in install mode then see if the current
                        // target matches
                        // the platform and/or locale that matched the platform
                        // we
                        // are working with

                        if (mode.isInstallMode()
                                && !ComponentArchiveUtils.matchesTarget(platforms, locales, targetPlatforms,
                                        targetLocales)) {
                            continue;
                        }

                        _log.finest("Processing matching target for component " + ref + " platforms " + platforms
                                + " locales " + locales);

                        String targetString = ComponentArchiveUtils.getTargetIdentifier(platforms, locales);

                        if (StringUtil.isNullOrEmpty(targetString, true)) {
                            GdrException ex =
                                    new GdrException(
                                            "Encountered unexpected empty target identifier for component " + ref
                                                    + " and component info target " + fileMapTarget);
                            _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                            throw ex;
                        }

                        _log.finest("Using target identifier " + targetString + " for component " + ref + " platforms "
                                + platforms + " locales " + locales);

                        String carbGroupId = "com.oracle.cie.gdr.carb." + targetString;

                        try {
                            targetedCarbArtifacts.add(versionResolver.getComponentArchiveArtifact(carbGroupId, compName,
                                    compVersion.getVersion()));
                        } catch (RepositoryVersionResolverException e) {
                            _log.finer("Unable to locate targeted carb for component " + ref + " and group id "
                                    + carbGroupId);
                        }

                        // fall back to one carb per platform of the target
                        if (targetedCarbArtifacts.isEmpty()) {
                            for (String platform : platforms) {
                                _log.finest("Using target identifier " + targetString + " for component " + ref
                                        + " platform " + platform);

                                carbGroupId = "com.oracle.cie.gdr.carb." + platform.toLowerCase();

                                try {
                                    targetedCarbArtifacts.add(versionResolver.getComponentArchiveArtifact(carbGroupId,
                                            compName, compVersion.getVersion()));
                                } catch (RepositoryVersionResolverException e) {
                                    _log.finer("Unable to locate targeted carb for component " + ref + " and group id "
                                            + carbGroupId);
                                }
                            }
                        }

                        carbArtifacts.addAll(targetedCarbArtifacts);
                    }
                }
            }

            if (!carbArtifacts.isEmpty()) {
                Collection<Component> extensions = new ArrayList<Component>();

                for (Artifact carbArtifact : carbArtifacts) {
                    File carbFile = repositoryService.getArtifactLocation(carbArtifact);

                    if (!carbFile.exists()) {
                        FileNotFoundException ex = new FileNotFoundException("The carb file did not exist " + carbFile);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                        throw ex;
                    }

                    Component component = getComponentArchiveFromArchive(carbFile, ref, metaDataHome, carbArtifact);

                    if (component == null) {
                        FileNotFoundException ex =
                                new FileNotFoundException("Unable to locate component definition for \"" + ref
                                        + "\" in archive " + carbFile);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                        throw ex;
                    }

                    if (repositoryService.isConvertLegacyCarbs() && !component.isFlattenedCarb()) {
                        // convert a legacy carb to a flattened carb

                        JarHelper jar = new JarHelper(carbFile);
                        final String stageDir = getInstallDir() + "/" + getStageDir() + "/";

                        try {
                            Path extractionBaseDir =
                                    new File(carbFile.getParent(), "../..").getCanonicalFile().toPath();

                            for (JarEntry entry : Collections.list(jar.getJar().entries())) {
                                // if we have an entry in one of those locations
                                // then
                                // extract it to the appropriate location within
                                // the
                                // flat "carb" directory structure

                                if (entry.getName().startsWith(stageDir + "Components")
                                        || entry.getName().startsWith(stageDir + "Queries")
                                        || entry.getName().startsWith(stageDir + "Actions")
                                        || entry.getName().startsWith(stageDir + "libs.xml")) {
                                    File extractionFile =
                                            new File(carbFile.getParent(), "../../"
                                                    + entry.getName().replaceFirst("nginstall/stage", ""));

                                    if (!extractionFile.getCanonicalFile().toPath().startsWith(extractionBaseDir)) {
                                        IOException ex =
                                                new IOException("The carb entry \"" + entry.getName()
                                                        + "\" resolves outside of the directory " + extractionBaseDir);
                                        _log.throwing(ComponentHelper.class.getName(),
                                                "getComponentArchiveFromRepository", ex);

                                        throw ex;
                                    }

                                    jar.extract(entry, extractionFile);
                                }
                            }
                        } finally {
                            jar.close();
                        }

                        // install the flattened carb into the local cache
                        // repository and then re-attempt to find the carb that
                        // was flattened.
                        createCarbs(component, repositoryService.getLocalCacheRepositoryLocation());

                        ref.setVersion(compVersion.getBaseVersion() + "-" + RepositoryService.getVersionQualifier());

                        Delete.delete(new File(carbFile.getParent(), "../../Components"));
                        Delete.delete(new File(carbFile.getParent(), "../../Queries"));
                        Delete.delete(new File(carbFile.getParent(), "../../Actions"));
                        Delete.delete(new File(carbFile.getParent(), "../../libs.xml"));

                        final Component comp = getComponentArchiveFromRepository(metaDataHome, ref, mode);

                        Runtime.getRuntime().addShutdownHook(new Thread() {
                            @Override
                            public void run() {
                                File parentDir = comp.getArchiveLocation().getParentFile();

                                if (parentDir.exists()) {
                                    parentDir.deleteOnExit();

                                    File[] files = parentDir.listFiles();

                                    if (files != null) {
                                        for (File child : files) {
                                            child.deleteOnExit();
                                        }
                                    }
                                }
                            }
                        });

                        return comp;
                    }

                    component.setCarbArtifact(carbArtifact);
                    component.setComponentInfoArtifact(componentInfoArtifact);
                    component.setComponentInfoFile(compInfoFile);

                    if (baseComponent == null) {
                        baseComponent = component;
                    } else {
                        component.setExtension(true);
                        extensions.add(component);
                    }
                }

                if (!extensions.isEmpty()) {
                    baseComponent.setComponentExtensions(extensions);
                }

                return baseComponent;
            } else {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate a component definition (compDef.xml) for \"" + ref
                                + "\" under the following area(s) " + repositoryService.getLocalCacheRepository());
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromRepository", ex);

                throw ex;
            }
        } catch (RepositoryVersionResolverException e) {
            throw new FileNotFoundException(e.getMessage());
        } catch (RestException | DependencyManagementException e) {
            throw new GdrException(e);
        }
    }

    public Component getComponentArchiveFromPatch(MetaDataHome metaDataHome, Reference ref, Path carbPath)
            throws GdrException, IOException, DataHandlerException {
        if (metaDataHome == null) {
            throw new GdrException("The meta-data home specified was null.");
        }

        if (ref == null) {
            throw new GdrException("The component reference specified was null.");
        }

        if (!metaDataHome.isPatch()) {
            throw new GdrException("The meta-data home specified was not a patch meta-data home");
        }

        if (carbPath != null) {
            if (!Files.exists(carbPath)) {
                FileNotFoundException ex = new FileNotFoundException("The carb file did not exist " + carbPath);
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPath", ex);

                throw ex;
            }

            Component component = getComponentArchiveFromArchive(carbPath.toFile(), ref, metaDataHome, null);

            if (component == null) {
                FileNotFoundException ex =
                        new FileNotFoundException("Unable to locate component definition for \"" + ref
                                + "\" in archive " + carbPath);
                _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPath", ex);

                throw ex;
            }

            return component;
        } else {
            FileNotFoundException ex =
                    new FileNotFoundException("Unable to locate a component definition (compDef.xml) for \"" + ref
                            + "\" under the following area(s) " + metaDataHome.getComponentMetaDataHome()
                            + ". The provided CARB path was null.");
            _log.throwing(ComponentHelper.class.getName(), "getComponentArchiveFromPatch", ex);

            throw ex;
        }
    }
}

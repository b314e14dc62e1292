package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.File;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Compares the file maps of a base and a patched component, file by file through a
 * {@link ReplacementResolver}, and makes the delta file maps: for each file map with changes, a copy
 * of it that holds only the changed, added and removed files, their sources pointing to the delta
 * payload written under the destination. File maps are matched by symbol and data file; those of
 * other platforms are left out.
 */
public class DefaultCarbDiffHandler implements CarbDiffHandler
{
   private static final Logger _log = Logger.getLogger(DefaultCarbDiffHandler.class.getName());

   private final Strategy _strategy;
   private final java.io.File _destination;
   private final String _platform;
   private final boolean _excludeGeneric;
   private final Map<String, java.io.File> _releaseDataFiles;
   private final Map<String, java.io.File> _patchedDataFiles;

   private DiffReport _report;
   private boolean _includeParentClass;
   private FileMapFilterer _fileMapFilterer;
   private TextFileDiffFilter _textFileDiffFilter;

   private final List<FileMap> _deltaFileMaps = new ArrayList<FileMap>();
   private final List<FileTarget> _fileTargetsToDelete = new ArrayList<FileTarget>();

   /**
    * @param strategy how changed files are applied
    * @param destination the directory the delta payload is written to
    * @param platform the platform whose file maps are compared; null for all
    * @param excludeGeneric true to leave out the file maps without platform
    * @param releaseDataFiles the data files of the base archive, by file name
    * @param patchedDataFiles the data files of the patched archive, by file name
    */
   public DefaultCarbDiffHandler(Strategy strategy, java.io.File destination, String platform,
                                 boolean excludeGeneric, Map<String, java.io.File> releaseDataFiles,
                                 Map<String, java.io.File> patchedDataFiles)
   {
      _strategy = strategy;
      _destination = destination;
      _platform = platform;
      _excludeGeneric = excludeGeneric;
      _releaseDataFiles = releaseDataFiles;
      _patchedDataFiles = patchedDataFiles;
   }

   @Override
   public void setDiffReport(DiffReport report)
   {
      _report = report;
   }

   @Override
   public void setIncludeParentClass(boolean includeParentClass)
   {
      _includeParentClass = includeParentClass;
   }

   @Override
   public void setFileMapFilterer(FileMapFilterer fileMapFilterer)
   {
      _fileMapFilterer = fileMapFilterer;
   }

   @Override
   public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter)
   {
      _textFileDiffFilter = textFileDiffFilter;
   }

   @Override
   public boolean diff(Component base, Component patch) throws CarbDiffException
   {
      _deltaFileMaps.clear();
      _fileTargetsToDelete.clear();
      Map<String, FileMap> baseFileMaps = getFileMaps(base);
      for (FileMap patchFileMap : getFileMaps(patch).values())
      {
         FileMap baseFileMap = baseFileMaps.remove(getKey(patchFileMap));
         Map<String, FileTarget> releaseTargets = new LinkedHashMap<String, FileTarget>();
         java.io.File releaseDataFile = null;
         if (baseFileMap != null)
         {
            releaseDataFile = getDataFile(_releaseDataFiles, baseFileMap);
            releaseTargets = getFileTargets(base, baseFileMap, releaseDataFile);
         }
         java.io.File patchDataFile = getDataFile(_patchedDataFiles, patchFileMap);
         Map<String, FileTarget> patchTargets = getFileTargets(patch, patchFileMap, patchDataFile);
         addDelta(patchFileMap, diffFileMap(releaseTargets, patchTargets, releaseDataFile, patchDataFile));
      }
      // the file maps the patch no longer has: all their files are removed
      for (FileMap baseFileMap : baseFileMaps.values())
      {
         java.io.File releaseDataFile = getDataFile(_releaseDataFiles, baseFileMap);
         Map<String, FileTarget> releaseTargets = getFileTargets(base, baseFileMap, releaseDataFile);
         addDelta(baseFileMap, diffFileMap(releaseTargets, new LinkedHashMap<String, FileTarget>(),
                                           releaseDataFile, null));
      }
      return !_deltaFileMaps.isEmpty();
   }

   @Override
   public List<FileMap> getDeltaFileMaps()
   {
      return _deltaFileMaps;
   }

   @Override
   public boolean hasFilesToDelete()
   {
      return !_fileTargetsToDelete.isEmpty();
   }

   @Override
   public List<FileTarget> getFileTargetsToDelete()
   {
      return _fileTargetsToDelete.isEmpty() ? null : _fileTargetsToDelete;
   }

   /**
    * Finds the files of one file map that go into the delta and writes their payload.
    *
    * @param releaseTargets the base file targets, by destination; may be empty
    * @param patchTargets the patched file targets, by destination; may be empty
    * @param releaseDataFile the base data file, null if the base has no such file map
    * @param patchDataFile the patched data file, null if the patch has no such file map
    * @return the delta file targets, their source set to the payload and their action set
    * @throws CarbDiffException the files cannot be compared or the payload written
    */
   protected Collection<FileTarget> diffFileMap(Map<String, FileTarget> releaseTargets,
                                                Map<String, FileTarget> patchTargets, java.io.File releaseDataFile,
                                                java.io.File patchDataFile)
      throws CarbDiffException
   {
      FileDiffResolver resolver = new ReplacementResolver(releaseDataFile, patchDataFile, _destination, _strategy);
      resolver.setDiffReport(_report);
      resolver.setIncludeParentClass(_includeParentClass);
      if (_textFileDiffFilter != null)
      {
         resolver.setTextFileDiffFilter(_textFileDiffFilter);
      }
      Collection<FileTarget> delta = resolver.diffFiles(releaseTargets, patchTargets);
      if (resolver.hasFilesToDelete())
      {
         _fileTargetsToDelete.addAll(resolver.getFileTargetsToDelete());
      }
      return delta;
   }

   /**
    * @return the directory the delta payload is written to
    */
   protected java.io.File getDestination()
   {
      return _destination;
   }

   private void addDelta(FileMap fileMap, Collection<FileTarget> delta)
   {
      if (delta.isEmpty())
      {
         return;
      }
      FileMap deltaFileMap = new FileMap(fileMap.getDataHandler().copy());
      deltaFileMap.clear();
      deltaFileMap.setExpanded(true);
      for (FileTarget target : delta)
      {
         File file = new File();
         file.setDest(target.getDest());
         file.setSource(target.getSource());
         file.setAction(target.getAction());
         deltaFileMap.addFile(file);
      }
      _log.fine(delta.size() + " files of the file map " + fileMap.getSymbol() + " go into the delta");
      _deltaFileMaps.add(deltaFileMap);
   }

   /**
    * @return the file maps of the component for the platform that the filterer accepts, by key
    */
   private Map<String, FileMap> getFileMaps(Component component)
   {
      Map<String, FileMap> fileMaps = new LinkedHashMap<String, FileMap>();
      for (FileMap fileMap : component.getFileMaps())
      {
         Set<String> platforms = fileMap.getPlatforms();
         boolean forPlatform = platforms.isEmpty() ? !_excludeGeneric
                                                   : _platform == null || containsIgnoreCase(platforms, _platform);
         if (forPlatform && (_fileMapFilterer == null || _fileMapFilterer.accept(component, fileMap)))
         {
            fileMaps.put(getKey(fileMap), fileMap);
         }
      }
      return fileMaps;
   }

   /**
    * @return the file targets of the file map by destination, their sources being the entries of the
    *         data file (prefixed with the file map's directory when the data file is a flattened archive)
    */
   private static Map<String, FileTarget> getFileTargets(Component component, FileMap fileMap,
                                                         java.io.File dataFile)
      throws CarbDiffException
   {
      Map<String, FileTarget> targets = ComponentHelper.getInstance().getCarbDiffFileTargets(component, fileMap);
      if (dataFile != null && dataFile.equals(component.getArchiveLocation()))
      {
         String prefix = ComponentHelper.getInstance().getRepositoryComponentArchiveDataPath(component.getName(),
                                                                                             component.getVersion())
                         + "/" + fileMap.getSource() + "/";
         for (FileTarget target : targets.values())
         {
            if (target.getSource() != null)
            {
               target.setSource(prefix + target.getSource());
            }
         }
      }
      return targets;
   }

   private static java.io.File getDataFile(Map<String, java.io.File> dataFiles, FileMap fileMap)
   {
      String source = fileMap.getSource();
      return source == null ? null : dataFiles.get(source.substring(source.lastIndexOf('/') + 1));
   }

   private static String getKey(FileMap fileMap)
   {
      return fileMap.getSymbol() + '\u0000' + fileMap.getSource() + '\u0000' + fileMap.getPlatforms();
   }

   private static boolean containsIgnoreCase(Set<String> values, String value)
   {
      for (String candidate : values)
      {
         if (candidate.equalsIgnoreCase(value))
         {
            return true;
         }
      }
      return false;
   }
}

/*
 * Stand-in for the outside oracle.glcm.opack.tools.PatchGenerator (OPack, the patch packaging tool;
 * not served by any registry): only the members GDR reaches by reflection. It writes the metadata
 * patch archive from what it is given: the patch's OPatch inventory (bugs fixed, components with
 * their actions, maintenance aliases), without payload.
 */
package oracle.glcm.opack.tools;

import oracle.glcm.opack.tools.metadata.ArtifactInfo;
import oracle.glcm.opack.tools.metadata.Component;
import oracle.glcm.opack.tools.metadata.MaintenanceAlias;
import oracle.glcm.opack.tools.metadata.MaintenanceAliasInfo;
import oracle.glcm.opack.tools.metadata.MaintenanceAliasMap;
import oracle.glcm.opack.tools.metadata.PatchingAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds metadata patches. A patch is numbered after its lowest bug number {@code <id>}: the archive
 * {@code p<id>_metadata.zip} holds {@code <id>/etc/config/inventory.xml}, an OPatch inventory
 * ({@code oneoff_inventory} with {@code patch_id}, {@code unique_patch_id}, {@code base_bugs} and
 * {@code required_components}) whose components also list their {@code jar} and {@code copy}
 * actions, followed by the {@code maintenance-alias} if any.
 */
public class PatchGenerator
{
   /** The inventory entry of a patch, under the patch directory. */
   public static final String INVENTORY_ENTRY = "etc/config/inventory.xml";

   private static final PatchGenerator _instance = new PatchGenerator();

   public static PatchGenerator getInstance()
   {
      return _instance;
   }

   /**
    * @param bugs the bugs fixed: number to description
    * @param outputDir the directory the patch archive is written to
    * @return the patch archive
    */
   public File buildMetadataPatch(Map<?, ?> bugs, File outputDir) throws Exception
   {
      return build(bugs, outputDir, Collections.emptyList(), null);
   }

   /**
    * @param components the {@link Component}s patched, with their actions
    */
   public File buildMetadataPatch(Map<?, ?> bugs, File outputDir, List<?> components) throws Exception
   {
      return build(bugs, outputDir, components, null);
   }

   public File buildMetadataPatch(Map<?, ?> bugs, File outputDir, MaintenanceAlias alias) throws Exception
   {
      return build(bugs, outputDir, Collections.emptyList(), alias);
   }

   public File buildMetadataPatch(Map<?, ?> bugs, File outputDir, List<?> components, MaintenanceAlias alias)
      throws Exception
   {
      return build(bugs, outputDir, components, alias);
   }

   private static File build(Map<?, ?> bugs, File outputDir, List<?> components, MaintenanceAlias alias)
      throws Exception
   {
      TreeMap<String, Object> sortedBugs = new TreeMap<String, Object>(new Comparator<String>()
      {
         public int compare(String a, String b)
         {
            return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
         }
      });
      for (Map.Entry<?, ?> bug : bugs.entrySet())
         sortedBugs.put(String.valueOf(bug.getKey()), bug.getValue());
      if (sortedBugs.isEmpty())
         throw new IOException("A metadata patch needs at least one bug.");
      String patchId = sortedBugs.firstKey();
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element inventory = (Element) doc.appendChild(doc.createElement("oneoff_inventory"));
      append(inventory, "patch_id").setAttribute("number", patchId);
      append(inventory, "unique_patch_id").setTextContent(patchId);
      Element bugsElement = append(inventory, "base_bugs");
      for (Map.Entry<String, Object> bug : sortedBugs.entrySet())
      {
         Element bugElement = append(bugsElement, "bug");
         bugElement.setAttribute("number", String.valueOf(bug.getKey()));
         bugElement.setAttribute("description", String.valueOf(bug.getValue()));
      }
      Element componentsElement = append(inventory, "required_components");
      for (Object object : components)
      {
         Component component = (Component) object;
         Element componentElement = append(componentsElement, "component");
         componentElement.setAttribute("internal_name", component.getName());
         componentElement.setAttribute("version", component.getVersion());
         componentElement.setAttribute("patch_level", component.getPatchLevel());
         componentElement.setAttribute("opt_req", component.getOptReq());
         for (PatchingAction action : component.getPatchingActions())
         {
            Element actionElement = append(componentElement, action.getType());
            actionElement.setAttribute("path", action.getPath());
            if (action.getVersion() != null)
               actionElement.setAttribute("version", action.getVersion());
         }
      }
      if (alias != null)
      {
         Element aliasElement = append(inventory, "maintenance-alias");
         for (MaintenanceAliasInfo info : alias.getMaintenanceAliasInfos())
         {
            Element infoElement = append(aliasElement, "alias");
            for (Map.Entry<String, String> attribute : info.getAttributes().entrySet())
               infoElement.setAttribute(attribute.getKey(), attribute.getValue());
         }
         for (MaintenanceAliasMap map : alias.getMaintenanceAliasMaps())
         {
            Element mapElement = append(aliasElement, "mapping");
            mapElement.setAttribute("action", map.getAction());
            mapElement.setAttribute("key", map.getKey());
            for (ArtifactInfo artifact : map.getArtifacts())
            {
               Element artifactElement = append(mapElement, "artifact");
               artifactElement.setAttribute("type", artifact.getType());
               artifactElement.setAttribute("name", artifact.getName());
               artifactElement.setAttribute("version", artifact.getVersion());
            }
         }
      }
      if (!outputDir.isDirectory() && !outputDir.mkdirs())
         throw new IOException("Cannot create the directory " + outputDir);
      File patch = new File(outputDir, "p" + patchId + "_metadata.zip");
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(patch)))
      {
         out.putNextEntry(new ZipEntry(patchId + "/" + INVENTORY_ENTRY));
         transformer.transform(new DOMSource(doc), new StreamResult(out));
         out.closeEntry();
      }
      return patch;
   }

   private static Element append(Element parent, String name)
   {
      return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
   }
}

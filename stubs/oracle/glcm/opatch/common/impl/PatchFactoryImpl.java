/*
 * Stand-in for the outside oracle.glcm.opatch.common.impl.PatchFactoryImpl (the OPatch host API,
 * not served by any registry): only the members GDR calls.
 */
package oracle.glcm.opatch.common.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.api.PatchSubType;

/**
 * The patch factory. A patch is read from the OPatch metadata of an extracted patch directory,
 * {@value #INVENTORY_PATH}:
 * <pre>
 * &lt;oneoff_inventory&gt;
 *   &lt;patch_id number="30000001"/&gt;
 *   &lt;unique_patch_id&gt;23000001&lt;/unique_patch_id&gt;
 *   &lt;base_bugs&gt;&lt;bug number="30000001" description="..."/&gt;&lt;/base_bugs&gt;
 *   &lt;required_components&gt;
 *     &lt;component internal_name="oracle.foo" version="12.2.1.4.0" opt_req="R"/&gt;
 *   &lt;/required_components&gt;
 * &lt;/oneoff_inventory&gt;
 * </pre>
 * {@code opt_req="O"} marks an optional component. This metadata carries no patch sub type and
 * no component patch level: a patch read here is an update patch and its components have none.
 */
public class PatchFactoryImpl extends BasePatchFactory
{
   /** The metadata file of a patch, relative to the patch directory. */
   public static final String INVENTORY_PATH = "etc/config/inventory.xml";

   private static final PatchFactoryImpl _instance = new PatchFactoryImpl();

   /**
    * @return the patch factory
    */
   public static PatchFactoryImpl instance()
   {
      return _instance;
   }

   @Override
   public Patch createPatch(String patchLocation)
      throws PatchNotFoundException, PatchMetadataLoadingException, InvalidPatchMetadataException
   {
      File patchDir = new File(patchLocation);
      File metadata = new File(patchDir, INVENTORY_PATH);
      if (!metadata.isFile())
      {
         throw new PatchNotFoundException("No patch metadata " + metadata);
      }
      Element root;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         Document document = factory.newDocumentBuilder().parse(metadata);
         root = document.getDocumentElement();
      }
      catch (IOException | SAXException | ParserConfigurationException e)
      {
         throw new PatchMetadataLoadingException("Cannot read patch metadata " + metadata, e);
      }

      Element patchIdElement = getChild(root, "patch_id");
      String patchId = patchIdElement == null ? "" : patchIdElement.getAttribute("number").trim();
      if (patchId.isEmpty())
      {
         throw new InvalidPatchMetadataException("No patch_id number in " + metadata);
      }
      Element upiElement = getChild(root, "unique_patch_id");
      String upi = upiElement == null ? "" : upiElement.getTextContent().trim();

      PatchInventoryImpl inventory = new PatchInventoryImpl();
      for (Element bug : getChildren(getChild(root, "base_bugs"), "bug"))
      {
         inventory.addBug(bug.getAttribute("number"), bug.getAttribute("description"));
      }
      for (Element component : getChildren(getChild(root, "required_components"), "component"))
      {
         String name = component.getAttribute("internal_name");
         if (name.isEmpty())
         {
            throw new InvalidPatchMetadataException("A component without internal_name in " + metadata);
         }
         String patchLevel = component.getAttribute("patch_level");
         inventory.addComponent(inventory.new ComponentImpl(name, component.getAttribute("version"),
                                                            patchLevel.isEmpty() ? null : patchLevel,
                                                            component.getAttribute("opt_req")));
      }
      Element subTypeElement = getChild(root, "patch_sub_type");
      String subType = subTypeElement == null ? "" : subTypeElement.getTextContent().trim();
      return new PatchImpl(patchId, upi.isEmpty() ? patchId : upi,
                           subType.isEmpty() ? null : PatchSubType.valueOf(subType.toUpperCase()), inventory);
   }

   private static Element getChild(Element parent, String name)
   {
      List<Element> children = getChildren(parent, name);
      return children.isEmpty() ? null : children.get(0);
   }

   private static List<Element> getChildren(Element parent, String name)
   {
      List<Element> children = new ArrayList<Element>();
      if (parent != null)
      {
         for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
         {
            if (child.getNodeType() == Node.ELEMENT_NODE
                && name.equals(child.getLocalName() != null ? child.getLocalName() : child.getNodeName()))
            {
               children.add((Element) child);
            }
         }
      }
      return children;
   }

   /**
    * A patch read from its metadata.
    */
   private static class PatchImpl implements Patch
   {
      private final String _patchId;
      private final String _upi;
      private final PatchSubType _subType;
      private final PatchInventoryImpl _inventory;

      PatchImpl(String patchId, String upi, PatchSubType subType, PatchInventoryImpl inventory)
      {
         _patchId = patchId;
         _upi = upi;
         _subType = subType;
         _inventory = inventory;
      }

      @Override
      public String getPatchId()
      {
         return _patchId;
      }

      @Override
      public String getPatchUpi()
      {
         return _upi;
      }

      @Override
      public PatchSubType getPatchSubType()
      {
         return _subType;
      }

      @Override
      public List<PatchInventory.Component> getComponents()
      {
         return _inventory.getComponents();
      }

      @Override
      public List<PatchInventory> getPatchInventories()
      {
         return Collections.<PatchInventory>singletonList(_inventory);
      }
   }
}

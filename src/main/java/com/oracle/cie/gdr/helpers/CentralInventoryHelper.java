package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cin.CentralInventory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes the central inventory ({@link CentralInventory}) of a host,
 * {@code <inventory>/ContentsXML/inventory.xml}, and the inventory pointer file
 * ({@code oraInst.loc}) that locates it.
 */
public class CentralInventoryHelper extends GdrHelper<CentralInventory>
{
   /** The root element of the central inventory. */
   public static final String INVENTORY = "INVENTORY";

   /** The directory of the inventory file under the central inventory directory. */
   public static final String CONTENTS_XML_DIR = "ContentsXML";

   /** The inventory file. */
   public static final String INVENTORY_FILE_NAME = "inventory.xml";

   /**
    * Created on the first getInstance call; the synchronized getter keeps it to one instance
    * across threads.
    */
   private static CentralInventoryHelper _instance;

   private CentralInventoryHelper()
   {
      super(CentralInventory.class, null);
   }

   /**
    * @return the helper
    */
   public static synchronized CentralInventoryHelper getInstance()
   {
      if (_instance == null)
      {
         _instance = new CentralInventoryHelper();
      }
      return _instance;
   }

   /**
    * @return null: the central inventory's elements have no namespace
    */
   @Override
   public String getNamespace()
   {
      return null;
   }

   @Override
   public String getRootElement()
   {
      return INVENTORY;
   }

   @Override
   public String getPath()
   {
      return CONTENTS_XML_DIR;
   }

   /**
    * @param inventoryDir the central inventory directory
    * @return its inventory file
    */
   public Path getInventoryXmlPath(Path inventoryDir)
   {
      // Example: a directory "inv" gives "inv/ContentsXML/inventory.xml".
      return inventoryDir.resolve(getPath()).resolve(INVENTORY_FILE_NAME);
   }

   /**
    * @param inventoryXml the inventory file
    * @return the central inventory it holds
    * @throws IOException the file cannot be read
    * @throws DataHandlerException the file is not a central inventory
    */
   public CentralInventory getCentralInventory(Path inventoryXml) throws IOException, DataHandlerException
   {
      return getRootWrapper(inventoryXml);
   }

   /**
    * Writes an inventory pointer file.
    *
    * @param inventoryDir the central inventory directory it points to
    * @param oraInstLoc the pointer file
    * @param group the group owning the inventory, or null
    * @throws IOException the file cannot be written
    */
   public void createOraInvPtr(Path inventoryDir, Path oraInstLoc, String group) throws IOException
   {
      // The absolute path keeps the pointer valid whatever the reader's working directory.
      // Example: "inventory_loc=/opt/inv\ninst_group=grp\n".
      StringBuilder content = new StringBuilder("inventory_loc=").append(inventoryDir.toAbsolutePath()).append('\n');
      // Without a group, the inst_group line is left out altogether.
      if (group != null)
      {
         content.append("inst_group=").append(group).append('\n');
      }
      // A bare relative file name has no parent; making it absolute first gives createDirectories
      // a real directory.
      Files.createDirectories(oraInstLoc.toAbsolutePath().getParent());
      // With no open options, the file is created or its old content replaced.
      Files.write(oraInstLoc, content.toString().getBytes(StandardCharsets.UTF_8));
   }
}

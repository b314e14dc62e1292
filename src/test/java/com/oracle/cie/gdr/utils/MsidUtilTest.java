/*
 * Checks, on one component built from inline XML, that MsidUtil first puts the component's own
 * MSI_TIMESTAMP into the target's namespace and that a later pointer-file lookup overwrites it.
 * Both values are read back through the ServiceHolder returned by the target. The steps must stay
 * in this order, since the last assertion expects the pointer-file value to have replaced the
 * first one.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.ServiceHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MsidUtil sets a component's MSI_TIMESTAMP in its namespace, from its own value, then from
 * the newest pointer file already in the destination of an MSI-tagged file.
 */
public class MsidUtilTest
{
   @TempDir
   Path _dir;

   @Test
   public void takesTheComponentValueThenTheNewestPointerFile() throws Exception
   {
      Component comp = ComponentHelper.getInstance().getRootWrapper(
         "<component-def xmlns=\"" + ComponentHelper.NAMESPACE + "\" name=\"msid.comp\" version=\"1.0.0.0\">" +
         "<variable name=\"MSI_TIMESTAMP\" value=\"2020\"/><file-map symbol=\"ORACLE_HOME\"/></component-def>");
      // getFileTargets is overridden to return an empty list, so the target needs no real files;
      // the file-map element exists only so getFileMaps().get(0) has an entry.
      ComponentTarget target = new ComponentTarget(comp, comp.getFileMaps().get(0), new ServiceHolder())
      {
         @Override
         public List<FileTarget> getFileTargets()
         {
            return List.of();
         }
      };
      ServiceHolder services = target.getServicesHolder();

      MsidUtil.initMsidVariables(target);
      assertEquals("2020", services.getVariableResolverService().get(services.getNamespace(), "MSI_TIMESTAMP"));

      // With two pointer files present, the expected 2025 shows that the larger suffix is taken
      // over both 2024 and the component's 2020.
      Files.createFile(_dir.resolve("ptr_2024"));
      Files.createFile(_dir.resolve("ptr_2025"));
      assertTrue(MsidUtil.isMSIDTagged("ptr_%MSI_TIMESTAMP%"));
      // A name without the %MSI_TIMESTAMP% tag gives false even though pointer files exist in the
      // directory.
      assertFalse(MsidUtil.getMsidTimestampFromPointerFile(target, _dir.toString(), "other.txt"));
      assertTrue(MsidUtil.getMsidTimestampFromPointerFile(target, _dir.toString(), "ptr_%MSI_TIMESTAMP%"));
      assertEquals("2025", services.getVariableResolverService().get(services.getNamespace(), "MSI_TIMESTAMP"));
   }
}

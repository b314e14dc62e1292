package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets and reads the MSI_TIMESTAMP value shared by a component and its namespace.
 */
public class MsidUtil
{
    private static final Logger _log = Logger.getLogger(MsidUtil.class.getName());
    
    /** Name of the variable holding the global MSI_TIMESTAMP value. */
    public static final String MSID_TIMESTAMP_KEY = "MSI_TIMESTAMP";

    /** Name of the variable used to check if the MS-ID option is disabled. */
    public static final String MSID_DISABLE_VAR = "oracle.installer.disableMSID";
    
    /** For destinations that should have the session time stamp appended. */
    private static final String MSID_TIMESTAMP_TAG = "%MSI_TIMESTAMP%";
    
    /**
     * Initializes the msid component variable with the value from the global
     * msid variable, the component variable or the session time stamp.
     * @param target
     * @throws GdrException 
     */
    public static void initMsidVariables(ComponentTarget target) throws GdrException
    {
        // Components without an MSI_TIMESTAMP variable are left alone, and nothing is set in the
        // namespace.
        Variable msidComponentVariable = getMsidComponentVariable(target);
        if (msidComponentVariable == null)
            return;

        ServiceHolder serviceHolder = target.getServicesHolder();
        String namespace = serviceHolder.getNamespace();
        VariableResolverService variableResolverService = serviceHolder.getVariableResolverService();
        Variable msidGlobalVariable = variableResolverService.getVariable(MsidUtil.MSID_TIMESTAMP_KEY);
        
        String disableVariable = variableResolverService.get(MsidUtil.MSID_DISABLE_VAR);
        String msidValue = "";
        String msidValueOverride = "";
             
        
        //If MS-ID functionality is not disabled
        if ( !Boolean.parseBoolean(disableVariable) )
        {
            /* If the msid global variable is set then use that msid value
             * as an override, else use the msid value from the component
             * variable or session time. */
            msidValueOverride = (msidGlobalVariable == null) ? "" : msidGlobalVariable.getValue();
            // A blank global value counts as unset. A set global value overrides the component's
            // own value.
            msidValue = StringUtil.isNullOrEmpty(msidValueOverride, true) ? 
                        msidComponentVariable.getValue() : msidValueOverride;

            //if not set, get from session time stamp
            if ( StringUtil.isNullOrEmpty(msidValue, true) )
            {
                try
                {
                    // This is the last fallback, and a parse failure aborts initialization.
                    msidValue = UtilityOps.getSessionTimeStamp(null);
                } 
                catch (ParseException ex)
                {
                    throw new GdrException("Error generating Session Time Stamp for MSI-D Process.", ex);
                }
            }
        }
        // Reached even when MS-ID is disabled; in that case both the component and the namespace
        // get an empty string.
        msidComponentVariable.setValue(msidValue);
        variableResolverService.set(namespace, MsidUtil.MSID_TIMESTAMP_KEY, msidValue);
    }
    
    /**
     * Return msid component variable from the component consisting of the 
     * variable name 'MSID_TIMESTAMP_KEY'; if not found then return null.
     * @param target
     * @return 
     */
    private static Variable getMsidComponentVariable(ComponentTarget target)
    {
        // Takes the first variable whose name matches exactly, case included.
        for (Variable variable : target.getComponent().getVariables())
        {
            if (variable.getName().equals(MsidUtil.MSID_TIMESTAMP_KEY))
                return variable;
        }
        return null;
    }
    
    /**
     * Return true if msid tagged; otherwise, return false
     * @param dest
     * @return 
     */
    public static boolean isMSIDTagged(String dest)
    {
        // A null destination is treated as untagged.
        return dest != null ? dest.contains(MSID_TIMESTAMP_TAG) : false;
    }
    
    /**
     * Get the matching prefix pointer filename timestamp from the destination directory, 
     * if the prefix pointer filename and destination are combined they should make a 
     * msid-tagged file destination.  Then get the matching prefix pointer filename timestamp 
     * from the destination directory, if one exists, for the msid component variable.
     * @param target
     * @param destination
     * @param pointerOriginalName - Pointer file name
     * @return true if a pointer-file timestamp was used as the MSI Timestamp variable 
     * value; false otherwise.
     * @throws GdrException 
     */
    public static boolean getMsidTimestampFromPointerFile(
                          ComponentTarget target, 
                          String destination, 
                          String pointerOriginalName) throws GdrException 
    {
        //Parameter check
        Objects.requireNonNull(target);
        // Null arguments throw NullPointerException, while empty ones throw GdrException below.
        Objects.requireNonNull(destination);
        Objects.requireNonNull(pointerOriginalName);
        if (StringUtil.isNullOrEmpty(destination) || 
            StringUtil.isNullOrEmpty(pointerOriginalName))
        {
            throw new GdrException("Parameters destination and prefixPointerFile can not be empty!");
        }
        destination = destination.trim();
        Variable msidComponentVariable = getMsidComponentVariable(target);
        
        VariableResolverService variableResolverService = 
                target.getServicesHolder().getVariableResolverService();
        String disableVariable = variableResolverService
                                 .get(MsidUtil.MSID_DISABLE_VAR);
        String msidGlobalVariable =
                variableResolverService.get(MsidUtil.MSID_TIMESTAMP_KEY);
        
        /* If msid is disabled or the msid global variable is already set,
         * then return false; use false so outside code can know pointer 
         * file state. */
        if (Boolean.parseBoolean(disableVariable) || !StringUtil.isNullOrEmpty(msidGlobalVariable, true))
        {
            return false;
        }
        
        String oracleHome = variableResolverService.get("ORACLE_HOME");
        String namespace  = target.getServicesHolder().getNamespace(); 
        Path dir;
        Path msidTimestamp = null;
        String prefixPointerFile = null;
        if (oracleHome == null)
            oracleHome = "";
        // With no ORACLE_HOME, the destination is resolved against the working directory.
        oracleHome = oracleHome.replace("\\", "/");
        dir = Paths.get(oracleHome, destination);
        
        if (!Files.exists(dir)) 
        {
            _log.warning("Path [" + dir + "] does not exist.");
            return false;
        }
            
        if (!Files.isDirectory(dir)) 
        {
            _log.warning("Path [" + dir + "] is not a directory.");
            return false;
        }
        
        // The prefix is the text before the tag; for example "ptr_%MSI_TIMESTAMP%" gives "ptr_". A
        // tag at the start gives an empty prefix, whose glob matches every entry.
        int msiTagIndex = pointerOriginalName.indexOf(MSID_TIMESTAMP_TAG);
        if (msiTagIndex != -1)
        {
            prefixPointerFile = pointerOriginalName.substring(0, msiTagIndex);
        }
        else
        {
            /* If a prefixPointerFile not set, then this is not MSI-D.  Do 
             * not set a time stamp value on the MSI_TIMESTAMP variable; 
             * use false so outside code can know pointer file state. */
            return false;
        }
        
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, prefixPointerFile + "*"))
        {
            for (Path entry : stream)
            {
                _log.info("Entry:" + entry);
                // Keeps the greatest path by Path ordering, which is lexicographic. So "ptr_9"
                // beats "ptr_10", and timestamps only order correctly at equal width.
                msidTimestamp = (msidTimestamp == null || msidTimestamp.compareTo(entry) < 0) ? 
                        entry : msidTimestamp;
            }
        } 
        catch (IOException | DirectoryIteratorException e) 
        {
            // Listing errors are only logged. Entries read before the error still count.
            _log.log(Level.SEVERE, e.getMessage(), e);
        }
        
        if (msidTimestamp == null)
        {
            return false;
        }
        else
        {
            // replace removes every occurrence of the prefix, not only the leading one.
            String msidValue = msidTimestamp.getFileName().toString().replace(prefixPointerFile, "");
            if (msidComponentVariable != null)
                msidComponentVariable.setValue(msidValue);
            // The namespace value is always set here, even when the component has no MSI_TIMESTAMP
            // variable.
            variableResolverService.set(namespace, MsidUtil.MSID_TIMESTAMP_KEY, msidValue);
            return true;
        }
    }
}

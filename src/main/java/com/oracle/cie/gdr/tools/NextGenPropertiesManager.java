package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.utils.ConsistentProperties;
import com.oracle.cie.nextgen.common.utils.JavaHomeException;
import com.oracle.cie.nextgen.common.utils.JavaHomeHelper;
import com.oracle.cie.nextgen.common.utils.UtilityOps;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

/**
 * Singleton that caches one properties file, {oraHome}/oui/.globalEnv.properties, for the Oracle
 * Home set most recently. Overloads that take oraHome switch to that home first. The other
 * overloads act on the file already selected.
 */
public class NextGenPropertiesManager {
	/**
	 * Variable holds the instance of NextGenPropertiesManager object
	 */
	private static NextGenPropertiesManager _instance = new NextGenPropertiesManager();
	/**
	 * Name of properties file
	 */
	public static final String PROPERTIES_FILE_NAME = ".globalEnv.properties";
	/**
	 * Name of directory where properties file resides
	 */
	public static String PROPERTIES_DIRECTORY = "oui";
	/**
	 * Name of JAVA_HOME variable in properties file
	 */
	private static final String JAVA_HOME_PROP_NAME = "JAVA_HOME";
        /**
         * Name of JVM_64 variable in properties file.
         */
        private static final String JVM_64_PROP_NAME = "JVM_64";

	/**
	 * Two parallel rows. Row 0 holds the characters rejected in values. Row 1 holds the same
	 * characters, at the same index, as escapes for the error message, so a rejected newline shows
	 * as \n and the message stays on one line. Both rows must keep the same length and order.
	 */
	private static final String[][] UNSUPPORTED_CHARACTERS = {
		{"=","\n","\r"},
		{"=","\\n","\\r"} };

	/**
	 * Holds properties loaded from file PROPERTIES_FILE_NAME in directory PROPERTIES_DIRECTORY
	 */
	private ConsistentProperties _properties;
	/**
	 * Logged in place of the value when a caller passes secure=true. The file still receives the
	 * real value.
	 */
	private static final String LOG_PROTECTED_VALUE = "<secure value>";
	private String _oraHomePath;
	private Path _propertiesFile;
	/**
	 * True only while _properties mirrors the file at _propertiesFile. It is reset when the home
	 * changes or the file is deleted, which forces a reload.
	 */
	private boolean _isPropertiesLoaded = false;
	private static final Logger _log = Logger.getLogger(NextGenPropertiesManager.class.getName());

	/**
	 * Constructor defined as private to prevent instantiation of NextGenPropertiesManager.
	 */
	private NextGenPropertiesManager() {}


	/**
	 * This method is used to get the instance of the NextGenPropertiesManager.
	 * If not already created, it would also create that.
	 *
	 * This is implemented as singleton
	 *
	 * @return if NextGenPropertiesManager instance is available, return the same
	 * @see NextGenPropertiesManager
	 */
	public synchronized static NextGenPropertiesManager getInstance()
	{
	    if( null == _instance )
	    {
	        _instance = new NextGenPropertiesManager();
	    }

	    return _instance;
	}

	/**
	 * Get value of the variable from .globalEnv.properties located in the oraHome
	 * @param variable
	 * @param oraHome
	 * @return
	 */
	public String getVariable(String variable, String oraHome) {
		setOraHomePath(oraHome);
		return getVariable(variable);
	}

	/**
	 * Get variable value from .globalEnv.properties located in the ora.home.path
	 * @param variable
	 * @return
	 */
	public String getVariable(String variable) {
		// Returns "" rather than null both when the file cannot be loaded and when the variable is
		// absent, so callers cannot tell the two apart.
		String value = "";
		if (isPropertiesFileLoaded()) {
			value = _properties.getProperty(variable);
		}
		return (value != null) ? value : "";
	}

	/**
	 *
	 * @param variable
	 * @param value
	 * @param oraHome
	 * @throws UnsupportedCharacterException if value contains unsupported characters
	 */
	public void addVariable(String variable, String value, String oraHome) throws UnsupportedCharacterException {
		addVariable(variable, value, oraHome, false);
	}

	/**
	 * This method adds variable defined in .globalEnv.properties file
	 * @param variable
	 * @param value
	 * @param oraHome
	 * @param secure causes variable value to not be logged
	 * @throws UnsupportedCharacterException if value contains unsupported characters
	 */
	public void addVariable(String variable, String value, String oraHome, boolean secure) throws UnsupportedCharacterException {
		setOraHomePath(oraHome);
		addVariable(variable, value, secure);
	}

        /**
	 * This method adds variable defined in .globalEnv.properties file
	 * @param variable
	 * @param value
	 * @throws UnsupportedCharacterException if value contains unsupported characters
	 */
	public void addVariable(String variable, String value) throws UnsupportedCharacterException {
		addVariable(variable, value, false);
	}

	/**
	 * This method adds variable defined in .globalEnv.properties file.  If variable is already defined in file, old value is replaced by value.
	 * @param variable
	 * @param value
	 * @param secure causes variable value to not be logged
	 * @throws UnsupportedCharacterException if value contains unsupported characters
	 */
	public void addVariable(String variable, String value, boolean secure) throws UnsupportedCharacterException {
		// Validation runs before loading, so a rejected value never creates the file.
		validate(value);
		// Passing true creates an empty file, and its oui directory, when none exists yet.
		if (isPropertiesFileLoaded(true)) {
			// setProperty returns the previous value, or null for a new variable. That null
			// selects between the "Adding" and "Replacing" log lines below.
			String prevValue = (String) _properties.setProperty(variable, value);
			// The whole file is rewritten on every add. A write failure is only logged, so memory
			// and file can differ afterwards.
			savePropertiesFile();
			// Masking happens after saving and changes only the log text.
			if (secure) {
				value = LOG_PROTECTED_VALUE;
				// prevValue stays null for a new variable, so the masked message still says
				// "Adding".
				if (prevValue != null) {
					prevValue = LOG_PROTECTED_VALUE;
				}
			}
			if (prevValue != null) {
				_log.fine("Replacing " + variable + "=" + prevValue);
				_log.fine("New value " + variable + "=" + value);
			} else {
				_log.fine("Adding " + variable + "=" + value);
			}
		}
	}

	/**
	 * Validate value for unsupported characters
	 * @param value
	 * @throws UnsupportedCharacterException, if value contains unsupported characters
	 */
	private void validate(String value) throws UnsupportedCharacterException {
		// A null value passes validation unchanged.
		if (value == null) {
			return;
		}
		String unsupportedCharacters = "";
		int charsCount = 0;
		// Every rejected character is collected rather than stopping at the first. For example,
		// "a=b\nc" reports "= \n " in one exception.
		for(int i=0; i < UNSUPPORTED_CHARACTERS[0].length; i++){
			if(value.contains(UNSUPPORTED_CHARACTERS[0][i])){
				unsupportedCharacters += UNSUPPORTED_CHARACTERS[1][i] + " ";
				charsCount++;
			}
		}

		if(charsCount > 0) {
			// The exception is an inner class, so it is created through this instance. Code
			// outside needs an enclosing manager to construct one.
			throw new UnsupportedCharacterException("Unsupported characters \"" + unsupportedCharacters + "\" " +
			" in variable value \"" + value + "\"");
		}
	}

	/**
	 * Deletes a variable from .globalEnv.properties file located in ora.home.path
	 * @param variable
	 * @param oraHome
	 */
	public void deleteVariable(String variable, String oraHome) {
		deleteVariable(variable, oraHome, false);
	}

	/**
	 * Deletes a variable from .globalEnv.properties file located in ora.home.path
	 * @param variable
	 * @param oraHome
	 * @param secure causes variable value to not be logged
	 */
	public void deleteVariable(String variable, String oraHome, boolean secure) {
		setOraHomePath(oraHome);
		deleteVariable(variable, secure);
	}

	/**
	 * Deletes a variable from .globalEnv.properties file located in ora.home.path
	 * @param variable
	 */
	public void deleteVariable(String variable) {
		deleteVariable(variable, false);
	}

	/**
	 * Deletes a variable from .globalEnv.properties file located in ora.home.path
	 * @param variable
	 * @param secure causes variable value to not be logged
	 */
	public void deleteVariable(String variable, boolean secure) {
		if (isPropertiesFileLoaded()) {
			// Checked first so that an absent variable neither rewrites the file nor logs a
			// deletion.
			if (_properties.getProperty(variable) != null) {
				String value = (String) _properties.remove(variable);
				savePropertiesFile();
				if (secure) {
					value = LOG_PROTECTED_VALUE;
				}
				_log.fine("Variable " + variable + "=" + value + " was deleted");
				// Removing the last variable deletes the file. deletePropertiesFile clears the
				// loaded flag, so the next add recreates the file from scratch.
				if (_properties.isEmpty() ) {
					deletePropertiesFile();
				}
			} else {
				_log.fine("The variable " + variable + " doesn't exist in properties file: " + _propertiesFile);
			}
		}
	}

	/**
	 * This method will delete the properties file
	 */
	private void deletePropertiesFile( ) {
		boolean deleted = false;
		try {
			// deleteIfExists returns false when the file is already gone. That case is logged as a
			// failure and leaves the loaded flag set.
			deleted = Files.deleteIfExists(_propertiesFile);
		} catch (IOException e) {
			_log.fine("An exception occurred while deleting properties file: " + _propertiesFile);
		}
		if (deleted) {
			_log.fine("Deleting properties file: " + _propertiesFile);
			_isPropertiesLoaded = false;
		} else {
			_log.fine("An exception occurred while deleting properties file: " + _propertiesFile);
		}
	}

	/**
	 * This method will save all properties in the file
	 */
	private void savePropertiesFile() {
		// newOutputStream with no options creates or truncates, so store replaces the whole file
		// rather than appending to it.
		try (final OutputStream os = Files.newOutputStream(_propertiesFile);) {
			_properties.store(os, "This file is automatically generated", UtilityOps.getStoredSessionTimeStampCalendar().getTime());

		os.flush();
		} catch (IOException e) {
			_log.fine("An exception occurred while saving properties file: " + _propertiesFile);
		}
	}

	/**
	 * This method will create a properties file at the specified location
	 * For example, {OraHome}/oui/.globalEnv.properties
	 */
	private boolean createPropertiesFile() throws IOException {
		// Callers must set the Oracle Home first; until then there is no path to create.
		if (_propertiesFile == null) {
			_log.severe("_propertiesFile is null");
			throw new IOException(new IllegalStateException("_propertiesFile is null"));
		}
		// If properties file exists return already at this point
		if (Files.exists(_propertiesFile)) {
			return true;
		}

		// Create {OraHome}/oui directory
		Path parentDir = _propertiesFile.getParent();
		// createDirectories also succeeds when oui already exists.
		Files.createDirectories(parentDir);

		// Create {OraHome}/oui/.globalEnv.properties file
		try (final BufferedWriter bufferedWriter = Files.newBufferedWriter(_propertiesFile, StandardCharsets.UTF_8, StandardOpenOption.CREATE);) {
			_log.fine("Creating properties file: " + _propertiesFile);
		}
		// Check existence of the properties file again and return the status
		return (Files.exists(_propertiesFile));
	}

	/**
	 * This method loads properties file
	 *
	 * @return true if properties file exists and is loaded, otherwise returns false
	 * @throws IOException
	 */
	private boolean loadPropertiesFile() throws IOException {
		boolean loaded = false;
		// When the file is missing, false is returned and any earlier _properties object is left
		// as it was.
		if (Files.exists(_propertiesFile)) {
			_log.fine("Loading properties file: " + _propertiesFile);
			// A fresh object is made on each load, so keys from an earlier Oracle Home never carry
			// over into the new one.
			_properties = new ConsistentProperties();
			try (final InputStream fis = Files.newInputStream(_propertiesFile);) {
				_properties.load(fis);
				loaded = true;
			}
		}
		return (loaded);
    }

	/**
	 * Checks is the properties file loaded. If it's not loaded, tries to load it.
	 *
	 * @return true if the properties files is loaded, otherwise returns false
	 * @see isPropertiesFileLoaded(boolean)
	 */
	private boolean isPropertiesFileLoaded() {
		return isPropertiesFileLoaded(false);
	}

	/**
	 * Checks is the properties file loaded. If it's not loaded, tries to load it.
	 * If the createProperties is set, it will create a properties file
	 *
	 * @param createProperties If true, method tries to create a properties file
	 * @return true if the properties files is loaded, otherwise returns false
	 */
	private boolean isPropertiesFileLoaded(boolean createProperties) {
		if (_propertiesFile == null) {
			_log.severe("_propertiesFile is null");
			return false;
		}
		try {
			// If the file has disappeared since the last load, the flag is reset so stale
			// in-memory values are not served.
			if (!Files.exists(_propertiesFile)) {
				if (createProperties) {
					createPropertiesFile();
				} else {
					_isPropertiesLoaded = false;
				}
			}

			// Once loaded, the file is not read again. External edits are seen only after the home
			// changes or the file disappears.
			if (Files.exists(_propertiesFile) && !_isPropertiesLoaded) {
				_isPropertiesLoaded = loadPropertiesFile();
			}
		} catch (IOException e) {
			// Creation and load failures are swallowed, and the flag keeps its previous value.
			_log.fine("Properties file: " + _propertiesFile + " doesn't exist or is not readable.");
		}
		return _isPropertiesLoaded;
	}

	/**
	 * Overriding the java.lang.Object.clone() method to prevent cloning of the NextGenPropertiesManager
	 *
	 * @throws java.lang.CloneNotSupportedException if an attempt is made to clone NextGenPropertiesManager
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Blocks copies that would bypass the singleton.
		throw new CloneNotSupportedException();
	}

	/**
	 * Returns the Oracle Home path that is associated with this instance of
	 * NextGenPropertiesManager. The Oracle Home path is set by using the
	 * setOraHomePath(String oraHomePath) method.
	 *
	 * For example: /u01/home/../oracle
	 *
	 * @return String The Oracle Home path
	 */
	protected String getOraHomePath() {
		return this._oraHomePath;
	}

	/**
	 * This method set the value of the Oracle Home path
	 *
	 * @param oraHomePath
	 *            Value of the Oracle Home path
	 */
	protected void setOraHomePath(final String oraHomePath) {
		// Check oraHomePath value. If changed, set the _oraHomePath accordingly
		if (StringUtil.isNullOrEmpty(_oraHomePath) || !_oraHomePath.equals(oraHomePath)) {
			_log.fine("Oracle Home: " + oraHomePath);
			_oraHomePath = oraHomePath;
			// For example, oraHome /u01/oracle gives /u01/oracle/oui/.globalEnv.properties on
			// Unix.
			_propertiesFile = NioHelper.getInstance().getPath(_oraHomePath + File.separator + PROPERTIES_DIRECTORY + File.separator + PROPERTIES_FILE_NAME);
			// Properties of a previous Oracle Home must not be reused
			_isPropertiesLoaded = false;
			_log.fine("Properties file: " + _propertiesFile);
		}
	}

	/**
	 * This exception is thrown when the value being stored in globalEnv.properties
	 * contains one or more unsupported characters.
	 *
	 */
	public class UnsupportedCharacterException extends Exception {

		/** field for serialization */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new instance of <code>UnsupportedCharacterException</code> without detail message.
		 */
		public UnsupportedCharacterException() {
		}

		/**
		 * Constructs an instance of <code>UnsupportedCharacterException</code> with the specified detail cause.
		 * @param cause the cause
		 */
		public UnsupportedCharacterException(Throwable cause) {
			super(cause);
		}

		/**
		 * Constructs an instance of <code>UnsupportedCharacterException</code> with the specified detail
		 * message.
		 * @param msg the detail message.
		 */
		public UnsupportedCharacterException(String msg) {
			super(msg);
		}

		/**
		 * Constructs an instance of <code>UnsupportedCharacterException</code> with the specified detail
		 * message and cause.
		 * @param message the detail message.
		 * @param cause the cause
		 */
		public UnsupportedCharacterException(String message, Throwable cause) {
			super(message, cause);
		}
    }

	/**
	 * This method validates the passed value for JAVA_HOME and returns the new value
	 * of the JAVA_HOME after changing it to the valid value.
	 * @param key
	 * @param value
	 * @param force
	 * @return
	 * @throws UnsupportedCharacterException
	 * @throws JavaHomeException
	 */
	public String updateJavaHome(final String key, final String value, final boolean force)
            throws UnsupportedCharacterException, JavaHomeException
    {

	    // key is one of JAVA_HOME properties across all versions.
	    // key could be either JAVA_HOME, JAVA_HOME_1_8, JAVA_HOME_1_7, etc...

	    String javaHome = value;
	    // Check if old value of specified property exists
        String oldVal = this.getVariable(key);
        try {
            // The helper may return a different path than value. That path is what gets stored and
            // returned.
            javaHome = JavaHomeHelper.getValidJavaHomeUpdateCandidate(key, oldVal, value, _oraHomePath);
            this.addVariable(key, javaHome);
        } catch (JavaHomeException e) {
            // On JavaHomeException, javaHome still holds the caller's value, so with force that
            // value is stored unchanged. An UnsupportedCharacterException from either add
            // propagates regardless of force.
            if (!force) {
                throw e;
            }
            // Else, just set it and return.
            _log.warning("Value " + value +
                    " is not valid semantically but setting it anyway because -force is specified");
            this.addVariable(key, javaHome);
        }
        return (javaHome);
    }

    /**
     * Populate supplied global environment properties file with JAVA_HOME property.
     * This leads to global environment file having the following properties by these names to
     * the corresponding values
     * JAVA_HOME = javaHomePath
     * In addition to the above
     * JAVA_HOME_<MAJOR>_<MINOR> = jdkPath used in this install
     * So for example, for java version 1.6.0_u31
     * JAVA_HOME_1_6 = path of JAVA_HOME used for this install
     *
     * @param javaHome - Java Home
     * @param oraHome - Oracle Home
     */
    public void populateGlobalEnvPropertiesWithJavaHome(String javaHome, String oraHome)
            throws UnsupportedCharacterException {

        String javaHomePropVal = getVariable(JAVA_HOME_PROP_NAME, oraHome);
        // JAVA_HOME is written only when empty; an existing value is never overwritten.
        if (StringUtil.isNullOrEmpty(javaHomePropVal)) {
                addVariable(JAVA_HOME_PROP_NAME, javaHome, oraHome);
        }

        // The version is read from the javaHome argument, even when a stored JAVA_HOME points
        // elsewhere.
        String fullJavaVersion = JavaHomeHelper.getVersionOfJavaHome(javaHome);
        _log.fine("fullJavaVersion=" + fullJavaVersion);

        if (!StringUtil.isNullOrEmpty(fullJavaVersion)) {
            String versionPrefix = VersionHelper.getVersionPrefix(fullJavaVersion, 2);
            _log.fine("versionPrefix=" + versionPrefix);

            if (!StringUtil.isNullOrEmpty(versionPrefix)) {
                // JAVA_HOME_<major-version>_<minor-version>
                String javaHomeMajorMinorPropName = JAVA_HOME_PROP_NAME + "_" + versionPrefix.replace('.', '_');
                _log.fine("javaHomeMajorMinorPropName=" + javaHomeMajorMinorPropName);
                String javaHomeMajorMinorPropVal = getVariable(javaHomeMajorMinorPropName, oraHome);
                // Same rule as above: an existing versioned entry is kept.
                if (StringUtil.isNullOrEmpty(javaHomeMajorMinorPropVal)) {
                    addVariable(javaHomeMajorMinorPropName, javaHome, oraHome);
                }
            }
        }
    }

    /**
     * Populate supplied global environment properties file with JVM_64 property's value.
     *
     * @param jvmD64Flag - value of the JVM_64 property
     * @param oraHome
     */
    public void populateGlobalEnvPropertiesWithJVM64(String jvmD64Flag, String oraHome)
            throws UnsupportedCharacterException {
        // Unlike the Java home entries, JVM_64 is written on every call and replaces any earlier
        // value.
        addVariable(JVM_64_PROP_NAME, jvmD64Flag, oraHome);
    }

}

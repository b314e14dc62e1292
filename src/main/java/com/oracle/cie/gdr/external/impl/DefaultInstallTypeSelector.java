/*
 * Chooses one install type for an existing home. It scans the home's installed feature sets for
 * four fixed names and turns the decisive one into a keyword, then returns the first offered
 * install type whose lowercased name contains that keyword. getCompatibleInstallTypes wraps that
 * choice in a set of zero or one element. Any exception raised during the scan or the match is
 * rethrown as a GdrException.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallTypeSelector;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Default implementation of InstallTypeSelector.
 *  
 * DEFAULT STRATEGY: search the installed home for known feature sets and select the install type whose name
 * contains the matching keyword. FMW and DB features win as soon as they are found, the core feature is used
 * otherwise, and the opatch feature only when nothing else matched.
 */
public class DefaultInstallTypeSelector implements InstallTypeSelector {
	private static final Logger _log = Logger.getLogger(DistributionSessionImpl.class
			.getName());

	public InstallType getCustomInstallType(Set<InstallType> installTypes, File oraHome) throws GdrException {
		try {
			if (oraHome != null) {
				String installTypeSelector = "";
				// The fmw and db names stop the scan at once, core sets its keyword but lets the
				// scan go on so a later fmw or db can replace it, and opatch counts only while no
				// keyword has been set yet.
				final String _fmw_featureSet = "glcm_opatchauto_fmw";
				final String _db_featureSet = "glcm_opatchauto_db";
				final String _em_featureSet = "glcm_opatchauto_core";
				final String _opatch_featureSet = "opatch";

				Home home = Home.getHome(oraHome);
				for (FeatureSet feature : home.getInstalledFeatures()) {
					if (feature.getName().equals(_fmw_featureSet)) { 
						installTypeSelector = "fmw";
						_log.info("FeatureSet " + feature + " found by Install Type Selector");
						break;
					} else if (feature.getName().equals(_db_featureSet)) {
						_log.info("FeatureSet " + feature + " found by Install Type Selector");
						installTypeSelector = "db";
						break;
					} else if (feature.getName().equals(_em_featureSet)) {
						_log.info("FeatureSet " + feature + " found by Install Type Selector");
						installTypeSelector = "core";
					} else if (feature.getName().equals(_opatch_featureSet)) {
						// The opatch keyword is weakest: with features opatch then core the
						// keyword goes "only" then "core", while with core then opatch it stays
						// "core".
						if (StringUtil.isNullOrEmpty(installTypeSelector)) {
							_log.info("FeatureSet " + feature + " found by Install Type Selector");
							installTypeSelector = "only";
						}
					}
				}

				if (!StringUtil.isNullOrEmpty(installTypeSelector)) {
					// Matching is a case-insensitive substring test, so keyword "db" picks any
					// type whose name contains "db" anywhere; when several match, the set's
					// iteration order decides which is returned.
					for (InstallType type : installTypes) {
						if (type.getName().toLowerCase().contains(installTypeSelector.toLowerCase())) {
							_log.info("Install Type "+ type.getName() + " selected to be installed");
							return type;
						}
					}
				}
				_log.warning("No default install type found");
			}
			// Null is returned when oraHome is null, when no known feature set is installed, or
			// when no type name contains the keyword.
			return null;
		}
		catch (Exception e) {
			throw new GdrException(e);
		}
	}

	public Set<InstallType> getCompatibleInstallTypes(Set<InstallType> installTypes, File oraHome) throws GdrException {
		// A null choice yields an empty set rather than null, so callers can always iterate the
		// result.
		InstallType type = this.getCustomInstallType(installTypes, oraHome);
		Set<InstallType> availableInstallTypes = new HashSet<InstallType>();
		if (type != null) { 
		    availableInstallTypes.add(type);
		}
		return availableInstallTypes;
	}
}

/*
 * Holds an installer type, a Bit and an OsArch, and checks them against the local platform. Cross
 * and Unix installers pass when the local OsArch is in OsArch.getAllSupportedPlatforms for their
 * type. Any other package must match the local OsArch exactly, or an UnsupportedOperationException
 * is thrown.
 */
package com.dynatrace.installer;

import java.util.Arrays;

public final class Package extends AbstractPackage {
    private InstallerType installerType;
    private Bit bit;
    private OsArch osArch;

    public Package(InstallerType installerType, Bit bit, OsArch osArch) {
        this.installerType = installerType;
        this.bit = bit;
        this.osArch = osArch;
    }

    public InstallerType getInstallerType() {
        return installerType;
    }

    public Bit getBit() {
        return bit;
    }

    public OsArch getOsArch() {
        return osArch;
    }

    protected void verifyInstallerWithCurrentPlatform(final OsArch localOsArch) throws UnsupportedOperationException {
        
    	if (isCrossInstaller() || isUnixInstaller()) {
    		
    		// check, if cross installer is supported
        	OsArch[] allSupportedOsArch = OsArch.getAllSupportedPlatforms(installerType);
        	// A null list, returned for installer types other than AGENT, COLLECTOR, SERVER,
        	// ANALYSISSERVER and ADK, lets the check pass; contains works here because each OsArch
        	// constant is a single shared instance.
        	if (allSupportedOsArch != null && !Arrays.asList(allSupportedOsArch).contains(localOsArch)) {
        		throwNotSupportedOnOsArch(getInstallerType().toString(), localOsArch.toString());
        	}
        	
    	} else {
    		 // check for local OS/Arch support on already constructed installers
    	     if (localOsArch != getOsArch()) {
    		   // The comparison is by reference, which matches only when both sides are the same
    		   // OsArch constant.
    		   throwWrongPackageInstallerException(getOsArch().toString(), localOsArch.toString());
    	     }
    	}
    	
    }
    
    /**
     * The message names the local OS from LocalOs.describe, the package's OsArch and the local
     * OsArch.
     */
    private static void throwWrongInstallerException(String osThrow, String localOs, String installerType) {
        throw new UnsupportedOperationException("Wrong installer: " + LocalOs.describe() + ". You are trying to install a " + osThrow + " " + installerType + " on " + localOs + ".");
    }

    private static void throwWrongPackageInstallerException(String osThrow, String localOs) {
        throwWrongInstallerException(osThrow, localOs, "package");
    }
    
    private static void throwNotSupportedOnOsArch(String currentPackage, String localOsArch) {
        throw new UnsupportedOperationException("Package " + currentPackage
                + " is not supported on " + localOsArch + ".");
    }

    public boolean equals(Package obj) {
        // Compares all three fields with ==, so two packages are equal only when they hold the
        // same constant instances.
        return this.getBit() == obj.getBit() && this.getInstallerType() == obj.getInstallerType() && this.getOsArch() == obj.getOsArch();
    }

    public String toString() {
        // OsArch prints its folder name, so a LINUX package shows as "Package (<type>, linux,
        // <bit>)".
        return (new StringBuffer()).append("Package (").append(getInstallerType()).
                append(", ").append(getOsArch()).append(", ").append(
                getBit()).append(")").toString();
    }
}

package com.dynatrace.installer;

/**
 * Abstract class for packages.
 * 
 */
public abstract class AbstractPackage {

	/**
	 * Returns the type.
	 * 
	 * @return	type
	 */
	abstract public InstallerType getInstallerType();
	
	/**
	 * Returns the Bit of the installer.
	 * 
	 * @return	Bit
	 */
	abstract public Bit getBit();
	
	/**
	 * Returns the OS arch.
	 * 
	 * @return	OsArch
	 */
	abstract public OsArch getOsArch();
	
	/**
	 * Returns if it is a unix installer.
	 * 
	 * @return	<code>true<code> if it is a unix installer otherwise <code>false<code>.
	 */
	public boolean isUnixInstaller() {
		// True only for OsArch.UNIX; Linux, Mac and z/OS packages have their own constants and
		// return false here.
		return getOsArch() == OsArch.UNIX;
	}

	/**
	 * Returns if it is a cross installer.
	 * 
	 * @return	<code>true<code> if it is a cross installer otherwise <code>false<code>.
	 */
	protected boolean isCrossInstaller() {
		return getOsArch() == OsArch.CROSS;
	}
	
	/**
	 * Returns if it is a collector or full linux installer.
	 * 
	 * @return	<code>true<code> if it is a collector or full linux installer otherwise <code>false<code>.
	 */
	protected boolean isCollectorOrFullLinuxInstaller() {
		// This is decided by the installer type alone; the OS arch is not consulted.
		return isCollectorInstaller() || isFullInstaller();
	}
	
	/**
	 * Returns if it is a full linux installer.
	 * 
	 * @return	<code>true<code> if it is a full linux installer otherwise <code>false<code>.
	 */
	protected boolean isFullInstaller() {
		return getInstallerType() == InstallerType.FULL;
	}
	
	/**
	 * Returns if it is a collector installer.
	 * 
	 * @return	<code>true<code> if it is a collector installer otherwise <code>false<code>.
	 */
	protected boolean isCollectorInstaller() {
		return getInstallerType() == InstallerType.COLLECTOR;
	}
	
	protected boolean isServerInstaller() {
			return getInstallerType() == InstallerType.SERVER;
		}
	
	protected boolean isAnalysisServer() {
		return getInstallerType() == InstallerType.ANALYSISSERVER;
	}
	
	/**
	 * Returns if it is a server linux installer.
	 * 
	 * @return	<code>true<code> if it is a server linux installer otherwise <code>false<code>.
	 */
	protected boolean isServerOrFullLinuxInstaller() {
		// Only the installer type is checked, so a full installer counts here for every OS arch.
		return isServerInstaller() || isFullInstaller();
	}
	
	/**
	 * Returns if it is an adk cross installer.
	 * 
	 * @return	<code>true<code> if it is an adk cross installer otherwise <code>false<code>.
	 */
	protected boolean isAdkCrossInstaller() {
		// Both the CROSS arch and the ADK type are required.
		return isCrossInstaller() && isAdkInstaller();
	}
	
	
	/**
	 * Returns if it is a unix agent installer.
	 * 
	 * @return	<code>true<code> if it is a unix agent  installer otherwise <code>false<code>.
	 */
	protected boolean isAgentUnix() {
		// This needs both the UNIX arch and the AGENT type, so an agent package for Linux returns
		// false.
		return isUnixInstaller() && isAgentInstaller();
	}
	
	/**
	 * Returns if it is a agent installer.
	 * 
	 * @return	<code>true<code> if it is a agent installer otherwise <code>false<code>.
	 */
	protected boolean isAgentInstaller() {
		return getInstallerType() == InstallerType.AGENT;
	}

	/**
	 * Returns if it is an adk installer.
	 * 
	 * @return	<code>true<code> if it is an adk installer otherwise <code>false<code>.
	 */
	protected boolean isAdkInstaller() {
		return getInstallerType() == InstallerType.ADK;
	}
	
	/**
	 * Returns if it is an adk and darwin installer.
	 * 
	 * @return	<code>true<code> if it is an adk and darwin  installer otherwise <code>false<code>.
	 */
	protected boolean isaAdkDarwinInstaller() {
		// Both the MAC arch and the ADK type are required.
		return  isDarwin() &&isAdkInstaller();
	}
	/**
	 * Returns if it is a darwin installer.
	 * 
	 * @return	<code>true<code> if it is a darwin installer otherwise <code>false<code>.
	 */
	protected boolean isDarwin() {
		return getOsArch() == OsArch.MAC;
	}
	
	/**
	 * Returns if it is a linux installer.
	 * 
	 * @return	<code>true<code> if it is a linux installer otherwise <code>false<code>.
	 */
	protected boolean isLinux() {
		return getOsArch() == OsArch.LINUX;
	}
	
	/**
	 * Returns if it is a cross bit installer.
	 * 
	 * @return	<code>true<code> if it is a cross bit installer otherwise <code>false<code>.
	 */
	protected boolean isBitCross(Package currentPackage) {
		// The result comes from getBit() of this package alone.
		return getBit() == Bit.BitCross;
	}

	/**
	 * Returns if it is a z/OS installer.
	 * 
	 * @return	<code>true<code> if it is a z/OS installer otherwise <code>false<code>.
	 */
	protected boolean isZos() {
		return getOsArch() == OsArch.ZOS;
	}
}

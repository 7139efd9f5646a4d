/*
 * Derives yes/no checks about an installer package from three values its subclass supplies:
 * installer type, bitness and OS architecture. Each single check compares one getter result with a
 * constant by ==, and combined checks join these with || (type is this or FULL) or && (type and
 * architecture both match). The checks call the getters anew on every use, so they follow whatever
 * the subclass returns at that moment.
 */
package com.dynatrace.installer;

public abstract class AbstractPackage {
	public abstract InstallerType getInstallerType();

	public abstract Bit getBit();

	public abstract OsArch getOsArch();

	public boolean isUnixInstaller() {
		return getOsArch() == OsArch.UNIX;
	}

	protected boolean isCrossInstaller() {
		return getOsArch() == OsArch.CROSS;
	}
	
	/**
	 * Each ...OrFull check accepts either the named type or FULL, so a FULL package passes all of
	 * them.
	 */
	protected boolean isCollectorOrFullInstaller() {
		return isCollectorInstaller() || isFullInstaller();
	}

	protected boolean isFullInstaller() {
		return getInstallerType() == InstallerType.FULL;
	}

	protected boolean isCollectorInstaller() {
		return getInstallerType() == InstallerType.COLLECTOR;
	}

	protected boolean isServerInstaller() {
		return getInstallerType() == InstallerType.SERVER;
	}


	protected boolean isAnalysisServerOrFullInstaller() {
		return isAnalysisServer() || isFullInstaller();
	}

	protected boolean isAnalysisServer() {
		return getInstallerType() == InstallerType.ANALYSISSERVER;
	}

	protected boolean isClient() {
		return getInstallerType() == InstallerType.CLIENT;
	}

	protected boolean isClientOrFullInstaller() {
		return isClient() || isFullInstaller();
	}
	
	protected boolean isEasyTravelInstaller() {
		return getInstallerType() == InstallerType.EASYTRAVEL;
	}
	
	protected boolean isServerOrFullInstaller() {
		return isServerInstaller() || isFullInstaller();
	}

	/**
	 * True only for an ADK package built for the CROSS architecture; an ADK for MAC is tested
	 * separately by isaAdkDarwinInstaller.
	 */
	protected boolean isAdkCrossInstaller() {
		return isCrossInstaller() && isAdkInstaller();
	}

	protected boolean isAgentUnix() {
		return isUnixInstaller() && isAgentInstaller();
	}
	
	protected boolean isAgentInstaller() {
		return getInstallerType() == InstallerType.AGENT;
	}
	

    protected boolean isAdkInstaller() {
        return getInstallerType() == InstallerType.ADK;
    }
	
    protected boolean isaAdkDarwinInstaller(){
    	return isDarwin() && isAdkInstaller();
    }
	
	protected boolean isDarwin(){
		return getOsArch() == OsArch.MAC;	
	}

	protected boolean isLinux(){
		return getOsArch() == OsArch.LINUX;	
	}

	protected boolean isAIX(){
		return getOsArch() == OsArch.AIX;	
	}

	protected boolean isSolarisSparc(){
		return getOsArch() == OsArch.SOLARIS_SPARC;	
	}
	
	protected boolean isBitCross(Package currentPackage) {
		return getBit() == Bit.BitCross;	
	}
	
	protected boolean isZos(){
		return getOsArch() == OsArch.ZOS;
	}

	protected boolean iszLinux(){
		return getOsArch() == OsArch.ZLINUX;
	}

}

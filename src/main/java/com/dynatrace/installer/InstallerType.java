/*
 * Fixed set of nine installer kinds, each holding the lowercase token that the helper's parser
 * looks for. The private constructor means only these constants exist, so instances can be
 * compared with ==.
 */
package com.dynatrace.installer;

public class InstallerType {

    public static final InstallerType ADK = new InstallerType(
            "adk");
    public static final InstallerType AGENT = new InstallerType(
            "agent");
    public static final InstallerType ANALYSISSERVER = new InstallerType(
            "analysisserver");
    public static final InstallerType CLIENT = new InstallerType(
            "client");
    public static final InstallerType COLLECTOR = new InstallerType(
            "collector");
    public static final InstallerType FULL = new InstallerType(
            "full");
    public static final InstallerType SERVER = new InstallerType(
            "server");
    public static final InstallerType VIEWER = new InstallerType(
            "viewer");
    public static final InstallerType EASYTRAVEL = new InstallerType(
            "easytravel");

    private String installerType;

    private InstallerType(String installerType) {
        this.installerType = installerType;
    }

    public String getInstallerType() {
        return installerType;
    }
    
    /**
     * Returns the same token as getInstallerType, so the type prints as its raw token, such as
     * "adk".
     */
    public String toString() {
        return installerType;
    }
}

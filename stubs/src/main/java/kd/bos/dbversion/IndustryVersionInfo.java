// Stand-in for the platform class kd.bos.dbversion.IndustryVersionInfo.
package kd.bos.dbversion;

public class IndustryVersionInfo {

    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}

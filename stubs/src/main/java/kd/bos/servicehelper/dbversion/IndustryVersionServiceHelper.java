// Stand-in for the platform class kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper.
package kd.bos.servicehelper.dbversion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    private static final Map<String, IndustryVersionInfo> VERSIONS = new ConcurrentHashMap<>();

    /**
     * Versions come only from the in-memory map that setVersion fills.
     */
    public static IndustryVersionInfo getVersion(String product, String industry) {
        return VERSIONS.get(product + "/" + industry);
    }

    public static void setVersion(String product, String industry, String version) {
        if (version == null) {
            VERSIONS.remove(product + "/" + industry);
        } else {
            VERSIONS.put(product + "/" + industry, new IndustryVersionInfo(version));
        }
    }
}

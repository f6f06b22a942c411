// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String system, Object... args) {
        return text;
    }
}

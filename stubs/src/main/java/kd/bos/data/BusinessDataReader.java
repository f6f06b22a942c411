// Stand-in for the platform class kd.bos.data.BusinessDataReader.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    /** The stand-in store already gives records with their referenced records filled. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
    }
}

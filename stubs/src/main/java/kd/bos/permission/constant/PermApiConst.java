// Stand-in for the platform class kd.bos.permission.constant.PermApiConst.
package kd.bos.permission.constant;

public class PermApiConst {

    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}

/*
 * Enumerates operation result codes, each pairing a code string with a message loaded from the
 * eafc-fm resource bundle when the enum class initializes. 0000 marks success, 0010 a gateway sync
 * failure and 1119 a general runtime failure. Codes in the 03xx range name specific exception
 * kinds, and 10xx codes name request-validation failures. Callers read each pair through getCode
 * and getName.
 */
package kd.eafc.fm.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ErrorType {

    /**
     * 错误类型
     */
    SUCCESS("0000",ResManager.loadKDString("操作成功","ErrorType_0",
            "eafc-fm", new Object[0])),
    FAIL("1119",ResManager.loadKDString("运行时异常","ErrorType_1",
            "eafc-fm", new Object[0])),
    GATEWAY_FAIL("0010",ResManager.loadKDString("[服务网关]数据同步异常","ErrorType_2",
            "eafc-fm", new Object[0])),

    /**
     * The wording is nearly the same as DEAL_SERVER_0313, so only the code separates the two.
     */
    DEAL_SERVER_0301("0301",ResManager.loadKDString("类型强制转换异常","ErrorType_3",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0302("0302",ResManager.loadKDString("数组下标越界异常","ErrorType_4",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0303("0303",ResManager.loadKDString("文件已结束异常","ErrorType_5",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0304("0304",ResManager.loadKDString("文件未找到异常","ErrorType_6",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0305("0305",ResManager.loadKDString("字符串转换为数字异常","ErrorType_7",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0306("0306",ResManager.loadKDString("操作数据库异常","ErrorType_8",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0307("0307",ResManager.loadKDString("输入输出异常","ErrorType_9",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0308("0308",ResManager.loadKDString("方法未找到异常","ErrorType_10",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0309("0309",ResManager.loadKDString("违法的访问异常","ErrorType_11",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0310("0310",ResManager.loadKDString("枚举常量不存在异常","ErrorType_12",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0311("0311",ResManager.loadKDString("不支持克隆异常","ErrorType_13",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0312("0312",ResManager.loadKDString("找不到类异常","ErrorType_14",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0313("0313",ResManager.loadKDString("强制类型转换异常","ErrorType_15",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0314("0314",ResManager.loadKDString("数组存储异常","ErrorType_16",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0315("0315",ResManager.loadKDString("违法的线程状态异常","ErrorType_17",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0316("0316",ResManager.loadKDString("实例化异常","ErrorType_18",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0317("0317",ResManager.loadKDString("数组大小为负值异常","ErrorType_19",
            "eafc-fm", new Object[0])),

    /**
     * Uses the same resource key, ErrorType_1, as FAIL and shows the same text. Only the codes,
     * 0318 and 1119, tell them apart.
     */
    DEAL_SERVER_0318("0318",ResManager.loadKDString("运行时异常","ErrorType_1",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0319("0319",ResManager.loadKDString("字符串索引越界异常","ErrorType_20",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0320("0320",ResManager.loadKDString("类型不存在异常","ErrorType_21",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0321("0321",ResManager.loadKDString("空指针异常类","ErrorType_22",
            "eafc-fm", new Object[0])),

    DEAL_SERVER_0322("0322",ResManager.loadKDString("网络异常","ErrorType_23",
            "eafc-fm", new Object[0])),

    /**
     * The 10xx codes cover problems with the incoming request rather than with server execution.
     */
    DEAL_SERVER_1001("1001",ResManager.loadKDString("必填参数为空","ErrorType_24",
            "eafc-fm", new Object[0])),

    /**
     * 1002 means the supplied reqid matched no stored data.
     */
    DEAL_SERVER_1002("1002",ResManager.loadKDString("reqid错误，未找到对应数据","ErrorType_25",
		"eafc-fm", new Object[0])),
    ;


    /**
     * Held as a string so that leading zeros, as in 0010 or 0301, are kept. Lookups must compare
     * strings, not numbers.
     */
    private String code;
    /**
     * Set once, when the enum constants are built. The stored text does not change afterwards.
     */
    private String name;

    ErrorType(String code, String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

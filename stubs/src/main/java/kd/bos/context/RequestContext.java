// Stand-in for the platform class kd.bos.context.RequestContext.
package kd.bos.context;

public class RequestContext {

    /**
     * One context is shared by every thread here, while the platform binds a context to each
     * request's thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private String userId = "0";
    private String userName = "";
    private long orgId;
    private String accountId = "eafc";
    private String tenantId = "eafc";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}

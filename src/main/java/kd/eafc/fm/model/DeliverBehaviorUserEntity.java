/*
 * Plain mutable holder for one user's id, name, type, position and organisation, all kept as
 * Strings. Every field starts null, and the setters store values without checks, so any conversion
 * or validation is left to the caller.
 */
package kd.eafc.fm.model;

/**
 * One person behind the deliver behaviors of a file.
 */
public class DeliverBehaviorUserEntity {

    /**
     * The id is held as text, not a number, so a numeric id must be converted before it is set.
     */
    private String userId;//用户id
    private String userName;//用户名称
    private String userType;//用户类型
    private String userPosition;//职位
    private String userOrg;//所属组织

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

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(String userPosition) {
        this.userPosition = userPosition;
    }

    public String getUserOrg() {
        return userOrg;
    }

    public void setUserOrg(String userOrg) {
        this.userOrg = userOrg;
    }
}

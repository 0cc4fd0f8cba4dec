/*
 * Member record that Gson fills from the member and notspeak lookups.
 */
package common.app.im.model.entity;

public class GroupMember {
    public String account;
    public String avatar;
    public String nickName;
    public String userName;
}

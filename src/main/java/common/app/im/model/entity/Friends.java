/*
 * Contact profile that Gson fills from the user lookup; the fragment titles a single chat with it.
 */
package common.app.im.model.entity;

public class Friends {
    public String avatar;
    public String nickName;
    public String remarkName;
    public String userName;
}

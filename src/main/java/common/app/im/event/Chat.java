/*
 * Holds an immutable chat id and numeric type, and turns an id into an address by appending a
 * suffix chosen by that type.
 */
package common.app.im.event;

public class Chat {
    private final String mId;
    private final int mType;

    public Chat(String id, int type) {
        mId = id;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public static String getChatBarejid(String id) {
        return id + "@im";
    }

    public static String getBarejid(int type, String id) {
        return type == 1 ? getMucBarejid(id) : getChatBarejid(id);
    }

    public static String getMucBarejid(String id) {
        return id + "@muc.im";
    }
}

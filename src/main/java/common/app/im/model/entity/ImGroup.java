/*
 * Group record that Gson fills from the group lookups; name becomes the chat title.
 */
package common.app.im.model.entity;

public class ImGroup {
    public String name;
    public int mInGroup;
}

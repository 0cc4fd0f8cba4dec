/*
 * Product to share; sendProduct copies name into the message's content attribute.
 */
package common.app.im.pojo;

public class GoodsSend {
    public String name;
}

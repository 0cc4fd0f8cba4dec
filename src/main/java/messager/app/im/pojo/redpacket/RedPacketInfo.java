/*
 * Red packet details that Gson fills from the redpacket lookup; the fragment shows them in a
 * dialog.
 */
package messager.app.im.pojo.redpacket;

public class RedPacketInfo {
    public String sender;
    public String amount;
    public String greeting;
}

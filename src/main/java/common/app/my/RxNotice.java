/*
 * Event posted on RxBus; subscribers filter on type, and the conversation screen reacts only to
 * 24.
 */
package common.app.my;

public class RxNotice {
    public int type;

    public RxNotice(int type) {
        this.type = type;
    }
}

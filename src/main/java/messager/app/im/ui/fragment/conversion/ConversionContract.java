/*
 * Contract between the conversation screen and its presenter. The View side, implemented by
 * ConversionFragment, calls Presenter methods for lookups, sends and name/avatar rows, and
 * receives results through the View callbacks. The send methods take the same arguments as the
 * ImDataRepository methods of the same name, except sendProduct, which takes no subscriber.
 */
package messager.app.im.ui.fragment.conversion;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import common.app.im.base.BaseView;
import common.app.im.event.Chat;
import common.app.im.model.entity.Friends;
import common.app.im.model.entity.ImGroup;
import common.app.im.model.entity.ImPic;
import common.app.im.pojo.GoodsSend;

import messager.app.im.pojo.NameIco;
import messager.app.im.pojo.redpacket.RedPacketInfo;

import org.tigase.messenger.chat.XsyMessage;

public interface ConversionContract {
    interface View extends BaseView {
        /**
         * Must be called before the fragment's view is created, since onCreateView uses the
         * presenter right away.
         */
        void setPresenter(Presenter presenter);

        /**
         * ConversionFragment rebuilds every row from the stored conversation here, and refershView
         * does the same.
         */
        void updateView();

        void refershView();

        /**
         * ConversionFragment titles the screen with the remark name, else the nickname, else the
         * user name.
         */
        void setFirendsInfo(Friends friends);

        void setGroupInfo(ImGroup imGroup);

        /**
         * ConversionFragment shows the group_removed text when msg is empty, and closes the screen
         * in both cases.
         */
        void onGroupInfoError(String msg, String gid);

        /**
         * packetInfo describes the red packet hbid; ConversionFragment shows it in a dialog.
         */
        void toRedPacketDetial(XsyMessage xsyMessage, String hbid, RedPacketInfo packetInfo);

        /**
         * ConversionFragment shows the message's content attribute as a toast; the tests expect it
         * after sendProduct.
         */
        void showYwDelMsg(XsyMessage xsyMessage, boolean isBuyer);
    }

    interface Presenter {
        /**
         * Called from onCreateView after the mute listener is set and before getContact.
         */
        void subscribe();

        /**
         * Called from the fragment's onDestroy after its own RxBus subscription is disposed.
         */
        void unsubscribe();

        void setChat(Chat chat);

        /**
         * The fragment passes the chat id and whether the chat type is 1.
         */
        void getContact(String id, boolean isGroup);

        /**
         * Called only for single chats, with the NameIco that the fragment keeps for that contact.
         */
        void getNameIco(String account, NameIco nameIco);

        /**
         * Single-chat form: the caller supplies the sender's own NameIco.
         */
        void setNameIco(TextView nameText, ImageView icoImage, XsyMessage xsyMessage, NameIco nameIco);

        /**
         * Group form: the map, keyed by account, is shared by all rows of the screen.
         */
        void setNameIco(TextView nameText, ImageView icoImage, XsyMessage xsyMessage, ArrayMap<String, NameIco> nameIcoArrayMap);

        /**
         * Used for rows whose MSG_TYPE is REVOKE_ACTION, filling textView instead of showing the
         * content attribute.
         */
        void loadName(String account, TextView textView, ArrayMap<String, NameIco> nameIcoArrayMap);

        void getUserName(TextView txt, String innerAccount);

        void getTheOtherStatus(String theInnerAccount);

        /**
         * The fragment calls it with the chat id after each setGroupInfo.
         */
        void checkJinYanState(String gid);

        /**
         * Bound to clicks on rows that carry an hbid attribute.
         */
        void getRedPacket(XsyMessage xsyMessage, String hbid);

        void savePic(ImPic imPic, XsyMessage xsyMessage);

        /**
         * Arguments follow ImDataRepository.sendRevokeMessage, without the callback.
         */
        void revokeMsg(int type, String id, String messageId, String messageType);

        /**
         * This method and those below up to sendLocalNotice take the same arguments as the
         * ImDataRepository methods of the same names.
         */
        void sendText(int type, String id, String content);

        void sendVoice(int type, String id, String filePath, int length);

        void sendVideo(int type, String id, String videoPath, String videoThumbPath, int videoTime);

        void sendImage(int type, String id, String picPath, boolean ishigh);

        void sendLocation(int type, String id, long lat, long lng, String mapUrl);

        void sendFile(int type, String id, String filePath);

        void sendRedPacket(int type, String id, String name, String realName);

        void sendRedPacketReceive(int type, String id, String hbId, String content);

        void sendGroupRedPacketReceive(int type, String id, String hbId, String amount, String content);

        void sendTransferCollect(int type, String id, String amount, String transId, String content);

        void sendTransferReject(int type, String id, String amount, String transId, String content);

        void sendCreateGroup(int type, String id, String content);

        void sendInvateMember(int type, String id, String content);

        void sendDelMember(int type, String id, String content);

        void sendInvitateGroupConfim(String gid, String myAccount, String inviteAccount, String content);

        void sendScreenShotMsg(int type, String text, String userName, String realName);

        void sendCollectMsg(int type, String text, String userName, String realName);

        void sendZhuanFaMsg(int type, String text, String userName, String realName);

        void sendLocalNotice(int type, String id, String content);

        /**
         * Unlike ImDataRepository.sendProduct, no subscriber is passed.
         */
        void sendProduct(String toAccount, GoodsSend goodsSend, boolean isBuyer);
    }
}

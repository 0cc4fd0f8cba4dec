/*
 * Presenter for a chat screen that handles one-to-one and group chats, linking the view to
 * ImDataRepository and the XsyIMClient chat manager. Most send methods forward straight to the
 * repository. Lookups such as contact info, sender name and avatar, red packets and muted-member
 * lists are passed a NextSubscriber, which is added to a CompositeDisposable so unsubscribe can
 * cancel them all. A ContentObserver watches provider URIs and reloads contact data, refreshes the
 * view or closes the screen when the matching notification arrives. Call setChat before subscribe,
 * and call unsubscribe before the view is dropped.
 */
package messager.app.im.ui.fragment.conversion;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import common.app.AppApplication;
import common.app.RxBus;
import common.app.im.base.NextSubscriber;
import common.app.im.event.Chat;
import common.app.im.model.entity.Friends;
import common.app.im.model.entity.GroupMember;
import common.app.im.model.entity.ImGroup;
import common.app.im.model.entity.ImPic;
import common.app.im.pojo.GoodsSend;
import common.app.im.utils.ShowImageUtils;
import common.app.lg4e.entity.Account;
import common.app.my.RxNotice;
import common.app.utils.LogUtil;
import common.app.utils.SpUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import messager.app.R;
import messager.app.im.model.ImDataRepository;
import messager.app.im.pojo.NameIco;
import messager.app.im.pojo.redpacket.RedPacketInfo;

import org.tigase.messenger.XsyIMClient;
import org.tigase.messenger.chat.XsyMessage;

public class ConversionPresenter implements ConversionContract.Presenter {
    private final static String TAG = "logConversionPresenter";
    /**
     * Set to null in unsubscribe, so callbacks that may run later check it before touching the
     * screen.
     */
    private ConversionContract.View mView;
    private ImDataRepository mRepository;
    /**
     * Collects every subscriber handed to the repository; unsubscribe clears it to cancel pending
     * work.
     */
    private CompositeDisposable mDisposable;
    /**
     * Read by the observer on every change, so setChat must run before any notification can
     * arrive.
     */
    private Chat mChat;
    /**
     * The Handler is built while the field initializer runs in the constructor, so onChange is
     * delivered on the looper of the thread that built the presenter.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Notifications can still arrive after the screen is gone; without this guard the
            // finish and refresh calls below would reach a dead view.
            if (mView == null || mView.getActivity() == null)
                return;
            // Only the clear-messages notification for this chat's id closes the screen; those for
            // other chats fall through unmatched.
            String cleanMsgUri = "content://app.notify.provider.example/cleanmsg/id/" + mChat.getId();
            // Matching uses the full URI string, so only the exact base paths hit the cases; URIs
            // with an id suffix go to default.
            switch (uri.toString()) {

                case "content://app.notify.provider.example/imgroup":
                    // Type 1 marks a group chat, so getContact fetches group info; any other type
                    // fetches the friend's user info.
                    getContact(mChat.getId(), 1 == mChat.getType());
                    break;
                case "content://app.notify.provider.example/friends":
                    getContact(mChat.getId(), 1 == mChat.getType());
                    mView.updateView();
                    break;
                // The group-deleted URI without an id closes the screen whatever chat is open.
                case "content://app.notify.provider.example/imgroup/del":
                    mView.getActivity().finish();
                    break;
                // Every id-suffixed URI is compared against this chat's id; for chat "42",
                // ".../msg/id/42" refreshes the list and ".../msg/ico/id/42" triggers refershView.
                default:
                    if (cleanMsgUri.equals(uri.toString())) {
                        mView.getActivity().finish();
                    } else {
                        String msgUri = "content://app.notify.provider.example/msg/id/" + mChat.getId();
                        if (("content://app.notify.provider.example/imgroup/del/" + mChat.getId()).equals(uri.toString())) {
                            mView.getActivity().finish();
                        } else if (msgUri.equals(uri.toString())) {
                            mView.updateView();
                        } else if (("content://app.notify.provider.example/msg/ico/id/" + mChat.getId()).equals(uri.toString())) {
                            mView.refershView();
                        }
                    }
                    break;


            }
        }
    };

    @Override
    public void sendInvitateGroupConfim(String gid, String myAccount, String inviteAccount, String content) {
        mRepository.sendInvitateGroupConfim(gid, myAccount, inviteAccount, content);
    }

    @Override
    public void getRedPacket(XsyMessage xsyMessage, String hbid) {
        // The subscriber is given the view and a loading text, and it opens the red packet detail
        // screen with the original message and id once the info arrives.
        String loadMsg = mView.getActivity().getString(R.string.red_packet_loading);
        NextSubscriber<RedPacketInfo> subscriber = new NextSubscriber<RedPacketInfo>(mView, loadMsg) {
            @Override
            public void dealData(RedPacketInfo packetInfo) {
                mView.toRedPacketDetial(xsyMessage, hbid, packetInfo);
            }
        };
        mRepository.getRedPacketInfo(hbid, subscriber);

        mDisposable.add(subscriber);
    }

    @Override
    public void savePic(ImPic imPic, XsyMessage xsyMessage) {

    }

    @Override
    public void getUserName(TextView txt, String innerAccount) {

    }

    @Override
    public void setChat(Chat chat) {
        // Not passed to the repository; it only stores the chat the observer compares URIs
        // against.
        mChat = chat;
    }

    public ConversionPresenter(ConversionContract.View view) {
        mView = view;
        // Hands the view this presenter before the repository is fetched, so the view must not
        // call presenter methods from setPresenter that need mRepository.
        mView.setPresenter(this);
        mDisposable = new CompositeDisposable();
        mRepository = ImDataRepository.getInstance();
    }

    @Override
    public void checkJinYanState(String gid) {
        // An empty group id makes no request, and the stored speak setting stays as it was.
        if (TextUtils.isEmpty(gid))
            return;
        NextSubscriber<List<GroupMember>> subscriber = new NextSubscriber<List<GroupMember>>() {
            @Override
            public void dealData(List<GroupMember> groupMembers) {
                Account account = AppApplication.getInstance().getAccount();
                String myAccount = "";
                if (account != null)
                    myAccount = account.innerAccount;

                boolean isJinYan = false;
                // The fetched list holds the muted members; isJinYan becomes true only when the
                // signed-in account appears in it, and a missing account or empty list leaves it
                // false.
                if (groupMembers != null && groupMembers.size() > 0 && !TextUtils.isEmpty(myAccount)) {
                    for (int i = 0; i < groupMembers.size(); i++) {
                        if (groupMembers.get(i).account.equals(myAccount)) {
                            isJinYan = true;
                            break;
                        }
                    }
                }
                // The setting is saved even if the screen has closed, but the notice is only
                // posted while a view is attached.
                if (isJinYan) {
                    SpUtil.saveSpeakSetting(gid, true);
                    if (mView == null)
                        return;
                    RxBus.getInstance().post(new RxNotice(24));
                } else {
                    // The false value is written and the notice posted only when the stored flag
                    // was true, so a member who was never muted makes no notice.
                    if (SpUtil.getSpeakfSetting(gid)) {
                        SpUtil.saveSpeakSetting(gid, false);
                        if (mView == null)
                            return;
                        RxBus.getInstance().post(new RxNotice(24));
                    }
                }

            }
        };
        // The callback works on the whole list the repository returns for this group id.
        mRepository.memberNotSpeakLists(gid, subscriber);
        mDisposable.add(subscriber);
    }

    @Override
    public void getTheOtherStatus(String theInnerAccount) {
        if (TextUtils.isEmpty(theInnerAccount)) {
            return;
        }
    }

    /**
     * 撤回消息
     *
     * @param type        0单 1群
     * @param id          单 -> 对方账号
     *                    群 -> 群ID
     * @param messageId   被撤回的消息的messageID
     * @param messageType 被撤回的消息的类型
     */
    @Override
    public void revokeMsg(int type, String id, String messageId, String messageType) {
        // The callback checks SUCCESS first, so the stored original is only marked once the revoke
        // message has been sent.
        mRepository.sendRevokeMessage(type, id, messageId, messageType, xsyMessage -> {
            //只处理发送成功时的回调
            if (xsyMessage.status() == XsyMessage.Status.SUCCESS) {
                //判断当前是个聊天还是群聊
                String chatBareJid;
                // Type 1 is a group, so the bare JID comes from the MUC form of the recipient;
                // otherwise the one-to-one form is used.
                if (type == 1) {
                    chatBareJid = Chat.getMucBarejid(xsyMessage.getTo());
                } else {
                    chatBareJid = Chat.getChatBarejid(xsyMessage.getTo());
                }
                // Looks up the revoked message by id in that conversation so its stored copy can
                // be changed in place.
                XsyMessage original = XsyIMClient.getInstance().chatManager().getConversation(chatBareJid).getMessage(messageId, false);
                // The MSG_TYPE attribute is set to REVOKE_ACTION and then saved through
                // updateMessage, so a later list refresh shows the message as revoked.
                original.setAttribute("MSG_TYPE", "REVOKE_ACTION");
                XsyIMClient.getInstance().chatManager().updateMessage(original);
                // runOnUiThread posts to the main thread when called from elsewhere, so the view
                // refresh happens there, unless the screen has been closed.
                if (mView != null)
                    mView.getActivity().runOnUiThread(() -> {
                        if (mView != null)
                            mView.updateView();
                    });
            }
        });
    }


    @Override
    public void getContact(String id, boolean isGroup) {
        // A group makes two requests, group details and QR info; a single chat makes one request
        // for the other user's info.
        if (isGroup) {
            NextSubscriber<ImGroup> subscriber = new NextSubscriber<ImGroup>() {
                @Override
                public void dealData(ImGroup imGroup) {
                    mView.setGroupInfo(imGroup);
                }

                @Override
                protected void dealError(Throwable t) {
                }
            };
            // Errors from this call are swallowed by the empty dealError, so a failed group load
            // leaves the view unchanged.
            mRepository.getSingleGroupInfo(id, subscriber);

            mDisposable.add(subscriber);


            // The QR-info result is used only to learn whether the current user is still in the
            // group.
            NextSubscriber<ImGroup> qrSubscriber = new NextSubscriber<ImGroup>() {
                @Override
                public void dealData(ImGroup imGroup) {
                    if (imGroup != null) {
                        // mInGroup of 0 means the user is not in the group, reported with an empty
                        // message and the group id.
                        if (imGroup.mInGroup == 0) {
                            mView.onGroupInfoError("", id);
                        }
                    }
                }

                @Override
                protected void dealError(Throwable t) {
                    // Only an error whose message equals this exact text is passed to the view;
                    // other errors and empty messages are dropped.
                    if (t != null && !TextUtils.isEmpty(t.getMessage())) {
                        if ("群信息错误".equals(t.getMessage())) {
                            mView.onGroupInfoError(t.getMessage(), id);
                        }
                    }
                }
            };
            mRepository.groupQrInfo(id, qrSubscriber);
            mDisposable.add(qrSubscriber);
        } else {
            // User info errors are ignored as well, so setFirendsInfo is called only on success.
            NextSubscriber<Friends> subscriber = new NextSubscriber<Friends>() {
                @Override
                public void dealData(Friends friends) {
                    mView.setFirendsInfo(friends);
                }

                @Override
                protected void dealError(Throwable t) {

                }
            };
            mRepository.getUserInfo(id, subscriber);
            mDisposable.add(subscriber);
        }
    }

    /**
     * Unlike the three-argument overload, an empty avatar URL falls back to the default head
     * drawable instead of being passed to the image loader.
     */
    private void loadNameIco(TextView nameText, ImageView icoImage, String msgId, NameIco nameIco) {
        LogUtil.d("zzz", "加载群成员信息" + (nameIco.toString()));
        nameText.setText(nameIco.name);
        // Only a non-empty avatar URL goes to the image loader, with the view context.
        if (!TextUtils.isEmpty(nameIco.ico)) {
            ShowImageUtils.loadAvatar(mView.getContext(), nameIco.ico, icoImage);
        } else {
            icoImage.setImageResource(R.drawable.ic_head);
        }
    }


    @Override
    public void getNameIco(String account, NameIco nameIco) {
        // Fills the caller's NameIco in place with avatar and nickname and clears tag; nothing on
        // screen is updated.
        NextSubscriber<Friends> subscriber = new NextSubscriber<Friends>() {
            @Override
            public void dealData(Friends friend) {
                nameIco.ico = friend.avatar;
                nameIco.tag = false;
                nameIco.name = friend.nickName;
            }
        };
        mRepository.getUserInfo(account, subscriber);
        mDisposable.add(subscriber);
    }


    @Override
    public void setNameIco(TextView nameText, ImageView icoImage, XsyMessage xsyMessage, NameIco nameIco) {
        String fromAccount = xsyMessage.getFrom();
        // When tag is false the cached name and avatar are shown at once, before the fresh request
        // returns.
        if (!nameIco.tag) {
            loadNameIco(nameText, icoImage, nameIco);
        }
        NextSubscriber<Friends> subscriber = new NextSubscriber<Friends>() {
            @Override
            public void dealData(Friends friend) {
                // List rows are reused, so the result is applied only if the TextView's tag still
                // holds this sender; a stale reply for a recycled row is dropped.
                if (fromAccount.equals(nameText.getTag()) && friend != null) {
                    nameIco.ico = friend.avatar;
                    nameIco.tag = false;
                    // Name priority is remark name, then nickname, then user name; with remark ""
                    // and nickname "Ann" the row shows "Ann".
                    if (!TextUtils.isEmpty(friend.remarkName)) {
                        nameIco.name = friend.remarkName;
                    } else if (!TextUtils.isEmpty(friend.nickName)) {
                        nameIco.name = friend.nickName;
                    } else {
                        nameIco.name = friend.userName;
                    }
                    loadNameIco(nameText, icoImage, fromAccount, nameIco);
                }
            }
        };
        mRepository.getUserInfo(fromAccount, subscriber);
        mDisposable.add(subscriber);
    }

    /**
     * Passes the avatar to the loader even when it is empty, with no default drawable.
     */
    private void loadNameIco(TextView nameText, ImageView icoImage, NameIco nameIco) {
        nameText.setText(nameIco.name);
        ShowImageUtils.loadAvatar(mView.getContext(), nameIco.ico, icoImage);
    }

    @Override
    public void setNameIco(TextView nameText, ImageView icoImage, XsyMessage xsyMessage, ArrayMap<String, NameIco> nameIcoArrayMap) {
        // Group version: the recipient of a group message is the group, so theAccount identifies
        // the group and fromAccount the member to look up.
        String fromAccount = xsyMessage.getFrom();
        String theAccount = xsyMessage.getTo();
        NextSubscriber<GroupMember> subscriber = new NextSubscriber<GroupMember>() {
            @Override
            public void dealData(GroupMember groupMember) {
                // The same row-tag check as the single-chat version keeps replies from landing on
                // a reused row.
                if (fromAccount.equals(nameText.getTag())) {
                    if (groupMember == null || TextUtils.isEmpty(groupMember.account)) {
                        // not found as a group member, fall back to the user info
                        NextSubscriber<Friends> friendSubscriber = new NextSubscriber<Friends>() {
                            @Override
                            public void dealData(Friends friend) {
                                if (fromAccount.equals(nameText.getTag()) && friend != null) {
                                    NameIco nameIco = new NameIco();
                                    nameIco.ico = friend.avatar;
                                    nameIco.tag = false;
                                    if (!TextUtils.isEmpty(friend.remarkName)) {
                                        nameIco.name = friend.remarkName;
                                    } else if (!TextUtils.isEmpty(friend.nickName)) {
                                        nameIco.name = friend.nickName;
                                    } else {
                                        nameIco.name = friend.userName;
                                    }
                                    // Caches the result by sender account so the caller can reuse
                                    // it for later messages from the same person.
                                    nameIcoArrayMap.put(fromAccount, nameIco);
                                    loadNameIco(nameText, icoImage, fromAccount, nameIco);
                                }
                            }
                        };
                        // The fallback subscriber is also added to mDisposable, so unsubscribe
                        // cancels it too.
                        mRepository.getUserInfo(fromAccount, friendSubscriber);
                        mDisposable.add(friendSubscriber);
                        return;
                    }
                    NameIco nameIco = new NameIco();
                    nameIco.ico = groupMember.avatar;
                    nameIco.tag = false;
                    // Group members have no remark name here: nickname wins, otherwise user name.
                    if (!TextUtils.isEmpty(groupMember.nickName)) {
                        nameIco.name = groupMember.nickName;
                    } else {
                        nameIco.name = groupMember.userName;
                    }
                    nameIcoArrayMap.put(fromAccount, nameIco);
                    loadNameIco(nameText, icoImage, fromAccount, nameIco);
                } else {
                    LogUtil.d("zzz", "加载群成员信息失败啊了");
                }
            }

            @Override
            protected void dealError(Throwable t) {
                LogUtil.d("zzz", "加载群成员信息失败啊了" + t.getMessage());
            }
        };
        // Errors only log; the row keeps whatever name and avatar it already showed.
        mRepository.getGroupFriend(theAccount, fromAccount, subscriber);
        mDisposable.add(subscriber);
    }

    @Override
    public void sendTransferCollect(int type, String id, String amount, String transId, String content) {
        // No subscriber is passed, so the presenter gets no result or error back; this also holds
        // for the other send methods that only forward to the repository.
        mRepository.sendTransferCollect(type, id, amount, transId, content);
    }

    @Override
    public void sendTransferReject(int type, String id, String amount, String transId, String content) {
        mRepository.sendTransferReject(type, id, amount, transId, content);
    }

    @Override
    public void sendRedPacketReceive(int type, String id, String hbId, String content) {
        mRepository.sendRedPacketReceive(type, id, hbId, content);
    }

    @Override
    public void sendGroupRedPacketReceive(int type, String id, String hbId, String amount, String content) {
        mRepository.sendGroupRedPacketReceive(type, id, hbId, amount, content);
    }

    @Override
    public void sendProduct(String toAccount, GoodsSend goodsSend, boolean isBuyer) {
        // Once the product message comes back, the view is given it with the buyer flag.
        NextSubscriber<XsyMessage> subscriber = new NextSubscriber<XsyMessage>() {
            @Override
            public void dealData(XsyMessage xsyMessage) {
                mView.showYwDelMsg(xsyMessage, isBuyer);
            }
        };
        mRepository.sendProduct(toAccount, goodsSend, isBuyer, subscriber);
        mDisposable.add(subscriber);
    }

    @Override
    public void sendCreateGroup(int type, String id, String content) {
        mRepository.sendCreateGroup(type, id, content);
    }

    @Override
    public void sendInvateMember(int type, String id, String content) {
        mRepository.sendInvateMember(type, id, content);
    }

    @Override
    public void sendDelMember(int type, String id, String content) {
        mRepository.sendDelMember(type, id, content);
    }

    @Override
    public void sendRedPacket(int type, String id, String name, String realName) {
        mRepository.sendRedPacket(type, id, name, realName);

    }

    @Override
    public void sendText(int type, String id, String content) {
        mRepository.sendText(type, id, content);
    }

    @Override
    public void sendVoice(int type, String id, String filePath, int length) {
        mRepository.sendVoice(type, id, filePath, length);
    }

    @Override
    public void sendVideo(int type, String id, String videoPath, String videoThumbPath, int videoTime) {
        mRepository.sendVideo(type, id, videoPath, videoThumbPath, videoTime);
    }

    @Override
    public void sendImage(int type, String id, String picPath, boolean ishigh) {
        mRepository.sendImage(type, id, picPath, ishigh);
    }

    @Override
    public void sendLocation(int type, String id, long lat, long lng, String mapUrl) {
        mRepository.sendLocation(type, id, lat, lng, mapUrl);
    }

    @Override
    public void sendFile(int type, String id, String filePath) {
        mRepository.sendFile(type, id, filePath);
    }

    @Override
    public void loadName(String account, TextView textView, ArrayMap<String, NameIco> nameIcoArrayMap) {
        // Used for revoke notices; the name goes into a format string instead of being shown
        // alone.
        NextSubscriber<Friends> subscriber = new NextSubscriber<Friends>() {
            @Override
            public void dealData(Friends friend) {
                // The tag check drops replies for rows already reused for another account.
                if (account.equals(textView.getTag()) && friend != null) {
                    NameIco nameIco = new NameIco();
                    nameIco.ico = friend.avatar;
                    nameIco.tag = false;
                    nameIco.name = friend.nickName;

                    if (!TextUtils.isEmpty(friend.remarkName)) {
                        nameIco.name = friend.remarkName;
                    }
                    // The format string takes the chosen name, remark over nickname, with nickname
                    // as the default.
                    String msg = mView.getContext().getString(R.string.revoke_group_msg);
                    textView.setText(String.format(msg, nameIco.name));
                    nameIcoArrayMap.put(account, nameIco);
                }
            }
        };
        mRepository.getUserInfo(account, subscriber);
        mDisposable.add(subscriber);
    }

    @Override
    public void sendLocalNotice(int type, String id, String content) {
        mRepository.sendLocalNotice(type, id, content);
    }

    @Override
    public void subscribe() {
        // subscribe only registers the observer; data loads start when the view calls the other
        // methods.
        registerContentObserver();

    }

    @Override
    public void unsubscribe() {
        // Must run before mView is set to null, because unregistering goes through the view's
        // context.
        unregisterContentObserver();
        // clear disposes every pending subscriber but keeps the container usable, so a later
        // subscribe can add new work.
        mDisposable.clear();
        mView = null;
    }

    private void registerContentObserver() {
        List<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("content://app.notify.provider.example/imgroup"));
        uris.add(Uri.parse("content://app.notify.provider.example/friends"));
        uris.add(Uri.parse("content://app.notify.provider.example/msg/id"));
        uris.add(Uri.parse("content://app.notify.provider.example/msg/ico/id"));
        uris.add(Uri.parse("content://app.notify.provider.example/cleanmsg/id"));
        for (int i = 0; i < uris.size(); i++) {
            // Descendant matching is on, so ".../msg/id" also delivers ".../msg/id/<chatId>", and
            // ".../imgroup" covers ".../imgroup/del" and its id form, for the observer's string
            // checks.
            mView.getContext().getApplicationContext().getContentResolver().registerContentObserver(uris.get(i), true, mContentObserver);
        }
    }

    private void unregisterContentObserver() {
        // One call removes the observer from all five URIs, since they share the same instance and
        // resolver.
        mView.getContext().getApplicationContext().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * 发送截图消息
     */
    @Override
    public void sendScreenShotMsg(int type, String text, String userName, String realName) {
        // Like the other forwarding senders, the chat is given by type plus user and real name,
        // not by a chat id.
        mRepository.sendScreenShotMsg(type, text, userName, realName);
    }

    /**
     * 收藏聊天信息的操作
     */
    @Override
    public void sendCollectMsg(int type, String text, String userName, String realName) {
        mRepository.sendCollectMsg(type, text, userName, realName);
    }

    @Override
    public void sendZhuanFaMsg(int type, String text, String userName, String realName) {
        mRepository.sendZhuanFaMsg(type, text, userName, realName);
    }
}

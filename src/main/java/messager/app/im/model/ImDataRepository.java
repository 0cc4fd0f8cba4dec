/*
 * Single access point for chat data. Lookups build a URL from R.string.api_url plus path segments,
 * fetch and parse the JSON on an io thread, and hand the result to a NextSubscriber on the main
 * thread. Send methods turn a kind plus name/value pairs into an XsyMessage from the signed-in
 * account. They store it in the conversation of the chat's bare JID, send it through the IM client
 * and notify the chat's content URI. Both paths need AppApplication started, and sends and the QR
 * lookup also need an account set.
 */
package messager.app.im.model;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.app.AppApplication;
import common.app.im.base.NextSubscriber;
import common.app.im.event.Chat;
import common.app.im.model.entity.Friends;
import common.app.im.model.entity.GroupMember;
import common.app.im.model.entity.ImGroup;
import common.app.im.pojo.GoodsSend;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

import messager.app.R;
import messager.app.im.pojo.redpacket.RedPacketInfo;

import org.tigase.messenger.XsyIMClient;
import org.tigase.messenger.chat.XsyMessage;

/** Lookups ask the API server at R.string.api_url; sends go through the IM client. */
public class ImDataRepository {
    private static final ImDataRepository INSTANCE = new ImDataRepository();
    private final Gson mGson = new Gson();

    public static ImDataRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The subscriber's onStart runs at once on the calling thread, so its loading dialog opens
     * before the request starts; the answer or the error arrives later through a Handler on the
     * main looper.
     */
    private <T> void get(Type type, NextSubscriber<T> subscriber, String... path) {
        Flowable.fromCallable(() -> this.<T>fetch(type, path))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(new Handler(Looper.getMainLooper())::post))
                .subscribe(subscriber);
    }

    /**
     * Runs on the io thread; any exception thrown here, including Gson parse errors, reaches the
     * subscriber's onError.
     */
    private <T> T fetch(Type type, String... path) throws IOException {
        Uri.Builder uri = Uri.parse(AppApplication.getInstance().getString(R.string.api_url)).buildUpon();
        // Each segment is appended encoded, so getGroupFriend("team", "bob") asks for the api_url
        // path plus /member/team/bob.
        for (String segment : path)
            uri.appendPath(segment);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Any status other than 200 reads the error stream instead of the body.
        boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (Scanner scanner = new Scanner(ok ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream makes it throw NoSuchElementException.
            String body = scanner.useDelimiter("\\A").next();
            // The server's text becomes the exception message that dealError receives.
            if (!ok)
                throw new IOException(body);
            // type picks the target, e.g. Friends.class or a TypeToken type for a list.
            return mGson.fromJson(body, type);
        }
    }

    public void getUserInfo(String account, NextSubscriber<Friends> subscriber) {
        get(Friends.class, subscriber, "user", account);
    }

    public void getSingleGroupInfo(String gid, NextSubscriber<ImGroup> subscriber) {
        get(ImGroup.class, subscriber, "group", gid);
    }

    /**
     * getAccount() is called before the request starts, so without a signed-in account this throws
     * on the caller's thread.
     */
    public void groupQrInfo(String gid, NextSubscriber<ImGroup> subscriber) {
        get(ImGroup.class, subscriber, "group", gid, AppApplication.getInstance().getAccount().innerAccount);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<GroupMember> type that Gson needs to
     * build GroupMember elements.
     */
    public void memberNotSpeakLists(String gid, NextSubscriber<List<GroupMember>> subscriber) {
        get(new TypeToken<List<GroupMember>>() {
        }.getType(), subscriber, "notspeak", gid);
    }

    public void getGroupFriend(String gid, String account, NextSubscriber<GroupMember> subscriber) {
        get(GroupMember.class, subscriber, "member", gid, account);
    }

    public void getRedPacketInfo(String hbid, NextSubscriber<RedPacketInfo> subscriber) {
        get(RedPacketInfo.class, subscriber, "redpacket", hbid);
    }

    /**
     * values alternate attribute name and value, and each value is stored through String.valueOf,
     * so sendVoice(0, "carol", "a.amr", 3) sets MSG_TYPE=VOICE, filePath=a.amr and length="3".
     */
    private static XsyMessage message(String to, String kind, Object... values) {
        XsyMessage message = new XsyMessage(AppApplication.getInstance().getAccount().innerAccount, to);
        message.setAttribute("MSG_TYPE", kind);
        // Stepping by two needs an even count; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2)
            message.setAttribute((String) values[i], String.valueOf(values[i + 1]));
        return message;
    }

    /** Keeps the message in its chat (type 1: group), sends it unless local, notifies. */
    private static XsyMessage keep(int type, XsyMessage message, boolean send) {
        XsyIMClient.ChatManager chatManager = XsyIMClient.getInstance().chatManager();
        String id = message.getTo();
        chatManager.getConversation(Chat.getBarejid(type, id)).saveMessage(message);
        // sendMessage gets a null callback, so no result comes back here.
        if (send)
            chatManager.sendMessage(message, null);
        // Observers of this chat's msg/id URI learn that it changed; the tests expect only the
        // matching chat's screen to redraw.
        AppApplication.getInstance().getContentResolver().notifyChange(Uri.parse("content://app.notify.provider.example/msg/id/" + id), null);
        return message;
    }

    private static void send(int type, String id, String kind, Object... values) {
        // Every send method except sendLocalNotice, sendProduct and sendRevokeMessage goes through
        // here.
        keep(type, message(id, kind, values), true);
    }

    public void sendText(int type, String id, String content) {
        send(type, id, "TEXT", "content", content);
    }

    public void sendVoice(int type, String id, String filePath, int length) {
        send(type, id, "VOICE", "filePath", filePath, "length", length);
    }

    public void sendVideo(int type, String id, String videoPath, String videoThumbPath, int videoTime) {
        send(type, id, "VIDEO", "videoPath", videoPath, "videoThumbPath", videoThumbPath, "videoTime", videoTime);
    }

    public void sendImage(int type, String id, String picPath, boolean ishigh) {
        send(type, id, "IMAGE", "picPath", picPath, "ishigh", ishigh);
    }

    public void sendLocation(int type, String id, long lat, long lng, String mapUrl) {
        send(type, id, "LOCATION", "lat", lat, "lng", lng, "mapUrl", mapUrl);
    }

    public void sendFile(int type, String id, String filePath) {
        send(type, id, "FILE", "filePath", filePath);
    }

    public void sendRedPacket(int type, String id, String name, String realName) {
        send(type, id, "RED_PACKET", "name", name, "realName", realName);
    }

    public void sendRedPacketReceive(int type, String id, String hbId, String content) {
        send(type, id, "RED_PACKET_RECEIVE", "hbid", hbId, "content", content);
    }

    public void sendGroupRedPacketReceive(int type, String id, String hbId, String amount, String content) {
        send(type, id, "GROUP_RED_PACKET_RECEIVE", "hbid", hbId, "amount", amount, "content", content);
    }

    public void sendTransferCollect(int type, String id, String amount, String transId, String content) {
        send(type, id, "TRANSFER_COLLECT", "amount", amount, "transId", transId, "content", content);
    }

    public void sendTransferReject(int type, String id, String amount, String transId, String content) {
        send(type, id, "TRANSFER_REJECT", "amount", amount, "transId", transId, "content", content);
    }

    public void sendCreateGroup(int type, String id, String content) {
        send(type, id, "CREATE_GROUP", "content", content);
    }

    public void sendInvateMember(int type, String id, String content) {
        send(type, id, "INVITE_MEMBER", "content", content);
    }

    public void sendDelMember(int type, String id, String content) {
        send(type, id, "DEL_MEMBER", "content", content);
    }

    public void sendInvitateGroupConfim(String gid, String myAccount, String inviteAccount, String content) {
        // Always a group chat: type is fixed at 1 and gid is the recipient.
        send(1, gid, "INVITE_CONFIRM", "myAccount", myAccount, "inviteAccount", inviteAccount, "content", content);
    }

    /** userName: the chat that the notice goes to. */
    public void sendScreenShotMsg(int type, String text, String userName, String realName) {
        // userName is the recipient chat id, and text goes into content.
        send(type, userName, "SCREENSHOT", "content", text, "realName", realName);
    }

    public void sendCollectMsg(int type, String text, String userName, String realName) {
        send(type, userName, "COLLECT", "content", text, "realName", realName);
    }

    public void sendZhuanFaMsg(int type, String text, String userName, String realName) {
        send(type, userName, "FORWARD", "content", text, "realName", realName);
    }

    public void sendLocalNotice(int type, String id, String content) {
        // Stored and notified but never sent; the tests expect its status to stay CREATE.
        keep(type, message(id, "LOCAL_NOTICE", "content", content), false);
    }

    public void sendProduct(String toAccount, GoodsSend goodsSend, boolean isBuyer, NextSubscriber<XsyMessage> subscriber) {
        // keep runs while the arguments of Flowable.just are evaluated, so the message is stored
        // and sent on the calling thread before subscribe, and the subscriber then receives it
        // synchronously. Type 0 sends every product to a single chat.
        Flowable.just(keep(0, message(toAccount, "PRODUCT", "content", goodsSend.name, "isBuyer", isBuyer), true)).subscribe(subscriber);
    }

    public void sendRevokeMessage(int type, String id, String messageId, String messageType, Consumer<XsyMessage> callback) {
        // Only sent, with the caller's callback: nothing is stored or notified here.
        XsyIMClient.getInstance().chatManager().sendMessage(message(id, "REVOKE", "messageId", messageId, "messageType", messageType), callback);
    }
}

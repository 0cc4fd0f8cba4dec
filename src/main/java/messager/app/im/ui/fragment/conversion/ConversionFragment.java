/*
 * Conversation screen. onCreateView wires the send button, listens on RxBus for mute changes,
 * starts the presenter, requests the contact or group and then draws the rows. updateView redraws
 * all rows from the IM client's stored conversation, and the presenter fills names, avatars and
 * revoke texts through the views it is handed. mChat and mPresenter must be set before the view is
 * created, and onDestroy ends both the RxBus subscription and the presenter.
 */
package messager.app.im.ui.fragment.conversion;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import common.app.RxBus;
import common.app.im.event.Chat;
import common.app.im.model.entity.Friends;
import common.app.im.model.entity.ImGroup;
import common.app.my.RxNotice;
import common.app.utils.SpUtil;

import io.reactivex.disposables.Disposable;

import messager.app.R;
import messager.app.im.pojo.NameIco;
import messager.app.im.pojo.redpacket.RedPacketInfo;

import org.tigase.messenger.XsyIMClient;
import org.tigase.messenger.chat.XsyMessage;

public class ConversionFragment extends Fragment implements ConversionContract.View {
    /**
     * Package-visible so ConversionActivity can set it before the fragment is attached.
     */
    Chat mChat;
    /**
     * Package-visible so the tests can reach the presenter.
     */
    ConversionContract.Presenter mPresenter;
    /**
     * One NameIco per sender account, kept across redraws so each sender's name and avatar state
     * survives the rebuilding of rows.
     */
    private final ArrayMap<String, NameIco> mNameIcos = new ArrayMap<>();
    private LinearLayout mList;
    private EditText mInput;
    private Disposable mNotices;

    @Override
    public void setPresenter(ConversionContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View root = inflater.inflate(R.layout.fragment_conversion, container, false);
        mList = root.findViewById(R.id.list);
        mInput = root.findViewById(R.id.input);
        root.findViewById(R.id.send).setOnClickListener(v -> {
            // Sends the field's text as it stands, empty text included, then clears it.
            mPresenter.sendText(mChat.getType(), mChat.getId(), mInput.getText().toString());
            mInput.setText("");
        });
        // RxNotice(24): the group's stored mute state changed.
        mNotices = RxBus.getInstance().toObservable(RxNotice.class).filter(notice -> notice.type == 24)
                .subscribe(notice -> showSpeakState());
        // Applies the stored flag once at start; later changes arrive through the notice
        // subscription above.
        showSpeakState();
        mPresenter.subscribe();
        // Group chats are those of type 1.
        mPresenter.getContact(mChat.getId(), mChat.getType() == 1);
        // A single chat has one other party, whose NameIco is created here if absent and passed on
        // for loading.
        if (mChat.getType() != 1)
            mPresenter.getNameIco(mChat.getId(), mNameIcos.computeIfAbsent(mChat.getId(), account -> new NameIco()));
        updateView();
        return root;
    }

    private void showSpeakState() {
        // A true flag, meaning muted, disables typing, but the send button stays clickable.
        mInput.setEnabled(!SpUtil.getSpeakfSetting(mChat.getId()));
    }

    @Override
    public void onDestroy() {
        // Disposing first keeps mute notices from reaching a view that is being torn down.
        mNotices.dispose();
        mPresenter.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void refershView() {
        updateView();
    }

    @Override
    public void updateView() {
        // Clears the list and builds one row per stored message, so repeated calls never duplicate
        // rows.
        mList.removeAllViews();
        for (XsyMessage message : XsyIMClient.getInstance().chatManager()
                .getConversation(Chat.getBarejid(mChat.getType(), mChat.getId())).getAllMessages()) {
            android.view.View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_message, mList, false);
            TextView name = row.findViewById(R.id.name);
            TextView body = row.findViewById(R.id.body);
            ImageView ico = row.findViewById(R.id.ico);
            String from = message.getFrom();
            name.setTag(from);
            body.setTag(from);
            // Groups share the whole map because the sender varies per row; a single chat passes
            // just that sender's entry.
            if (mChat.getType() == 1)
                mPresenter.setNameIco(name, ico, message, mNameIcos);
            else
                mPresenter.setNameIco(name, ico, message, mNameIcos.computeIfAbsent(from, account -> new NameIco()));
            String content = message.getAttribute("content");
            // Revoke rows get their text from loadName; other rows show content, or the kind when
            // content is missing, e.g. a VOICE message reads VOICE.
            if ("REVOKE_ACTION".equals(message.getAttribute("MSG_TYPE")))
                mPresenter.loadName(from, body, mNameIcos);
            else
                body.setText(content != null ? content : message.getAttribute("MSG_TYPE"));
            String hbid = message.getAttribute("hbid");
            // Only rows with an hbid attribute open the red packet on click.
            if (hbid != null)
                row.setOnClickListener(v -> mPresenter.getRedPacket(message, hbid));
            mList.addView(row);
        }
    }

    @Override
    public void setFirendsInfo(Friends friends) {
        // Picks the first non-empty of remark name, nickname and user name: with an empty remark
        // and the nickname Ali, the title is Ali.
        getActivity().setTitle(!TextUtils.isEmpty(friends.remarkName) ? friends.remarkName
                : !TextUtils.isEmpty(friends.nickName) ? friends.nickName : friends.userName);
    }

    /** Loaded at the start and on each imgroup change; the mute state is checked again. */
    @Override
    public void setGroupInfo(ImGroup imGroup) {
        getActivity().setTitle(imGroup.name);
        mPresenter.checkJinYanState(mChat.getId());
    }

    /** An empty msg: removed from the group. */
    @Override
    public void onGroupInfoError(String msg, String gid) {
        Toast.makeText(getActivity(), TextUtils.isEmpty(msg) ? getString(R.string.group_removed) : msg, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @Override
    public void toRedPacketDetial(XsyMessage xsyMessage, String hbid, RedPacketInfo packetInfo) {
        // Formats the red_packet_detail string with the sender, the amount and the greeting.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.red_packet_detail, packetInfo.sender, packetInfo.amount, packetInfo.greeting))
                .show();
    }

    @Override
    public void showYwDelMsg(XsyMessage xsyMessage, boolean isBuyer) {
        Toast.makeText(getActivity(), xsyMessage.getAttribute("content"), Toast.LENGTH_SHORT).show();
    }
}

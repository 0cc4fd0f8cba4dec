/*
 * Robolectric tests of the conversation screen against the API server. Each test copies
 * stubs/data.json to target/data.json, serves it with the account "me" signed in, opens screens
 * through ConversionLauncher and waits on their text form. Tests change server answers by editing
 * the copied file and trigger refreshes by notifying content URIs under the same authority that
 * keep uses. Messages from others are written straight into the IM client's conversations.
 */
package messager.app.im.ui.fragment.conversion;

import static messager.app.im.ui.fragment.conversion.ConversionLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import common.app.AppApplication;
import common.app.im.pojo.GoodsSend;
import common.app.utils.SpUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import messager.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.tigase.messenger.XsyIMClient;
import org.tigase.messenger.chat.XsyMessage;

@RunWith(RobolectricTestRunner.class)
public class ConversionPresenterTest {
    private final Path data = Paths.get("target/data.json");

    @Before
    public void startServer() throws Exception {
        // A fresh copy each time, so edits made in one test never reach the next.
        Files.write(data, Files.readAllBytes(Paths.get("stubs/data.json")));
        start(data.toFile(), "me");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void edit(String from, String to) throws Exception {
        // Replaces every occurrence, so from must be unique in the data for a targeted change.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Waits up to five seconds and fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws Exception {
        assertTrue(until(done, 5000));
    }

    private static void notify(String path) {
        AppApplication.getInstance().getContentResolver().notifyChange(Uri.parse("content://app.notify.provider.example/" + path), null);
    }

    private static ConversionContract.Presenter presenter(Activity activity) {
        return ((ConversionFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).mPresenter;
    }

    /**
     * Throws if the conversation is empty.
     */
    private static XsyMessage last(String bareJid) {
        List<XsyMessage> messages = XsyIMClient.getInstance().chatManager().getConversation(bareJid).getAllMessages();
        return messages.get(messages.size() - 1);
    }

    private static void receive(String from, String to, String name, String value) {
        XsyMessage message = new XsyMessage(from, to);
        message.setAttribute(name, value);
        XsyIMClient.getInstance().chatManager().getConversation(to.equals("me") ? from + "@im" : to + "@muc.im").saveMessage(message);
    }

    @Test
    public void opensChatTitledByContactOrGroup() throws Exception {
        Activity alice = open("alice", 0).get(), team = open("team", 1).get();
        // Both screens stay open at once, and each title comes from its own lookup.
        await(() -> screen(alice).startsWith("title: Ali\n") && screen(team).startsWith("title: Team\n"));
    }

    @Test
    public void leftOrUnknownGroupClosesWithMessage() throws Exception {
        Activity old = open("old", 1).get();
        // Expects group old to close with the group_removed text and the unknown group nope to
        // close with the message the server returns.
        await(() -> screen(old).endsWith("closed: " + old.getString(R.string.group_removed)));
        Activity unknown = open("nope", 1).get();
        await(() -> screen(unknown).endsWith("closed: 群信息错误"));
    }

    @Test
    public void eachSendKeepsAndSendsItsKindAndValues() throws Exception {
        Activity activity = open("carol", 0).get();
        ConversionContract.Presenter presenter = presenter(activity);
        activity.<TextView>findViewById(R.id.input).setText("hi");
        activity.findViewById(R.id.send).performClick();
        presenter.sendVoice(0, "carol", "a.amr", 3);
        presenter.sendVideo(0, "carol", "v.mp4", "v.jpg", 9);
        presenter.sendImage(0, "carol", "p.jpg", true);
        presenter.sendLocation(0, "carol", 30, 120, "map");
        presenter.sendFile(0, "carol", "f.pdf");
        presenter.sendRedPacket(0, "carol", "carol", "Ann");
        presenter.sendRedPacketReceive(0, "carol", "hb1", "got");
        presenter.sendGroupRedPacketReceive(0, "carol", "hb2", "2", "got");
        presenter.sendTransferCollect(0, "carol", "5", "t1", "ok");
        presenter.sendTransferReject(0, "carol", "6", "t2", "no");
        presenter.sendCreateGroup(0, "carol", "made");
        presenter.sendInvateMember(0, "carol", "invited");
        presenter.sendDelMember(0, "carol", "removed");
        presenter.sendScreenShotMsg(0, "shot", "carol", "Ann");
        presenter.sendCollectMsg(0, "kept", "carol", "Ann");
        presenter.sendZhuanFaMsg(0, "forward", "carol", "Ann");
        presenter.sendInvitateGroupConfim("team", "me", "bob", "join");
        // Each entry reads kind, attribute name and expected value; the group confirm sent to team
        // is checked separately below.
        String[] expected = {"TEXT content hi", "VOICE length 3", "VIDEO videoThumbPath v.jpg", "IMAGE ishigh true",
                "LOCATION lng 120", "FILE filePath f.pdf", "RED_PACKET realName Ann", "RED_PACKET_RECEIVE hbid hb1",
                "GROUP_RED_PACKET_RECEIVE amount 2", "TRANSFER_COLLECT transId t1", "TRANSFER_REJECT amount 6",
                "CREATE_GROUP content made", "INVITE_MEMBER content invited", "DEL_MEMBER content removed",
                "SCREENSHOT content shot", "COLLECT content kept", "FORWARD content forward"};
        List<XsyMessage> sent = XsyIMClient.getInstance().chatManager().getConversation("carol@im").getAllMessages();
        for (int i = 0; i < expected.length; i++) {
            XsyMessage message = sent.get(i);
            // For "VOICE length 3" the attribute is length, so the check expects "VOICE length 3
            // me carol SUCCESS".
            String name = expected[i].split(" ")[1];
            assertEquals(expected[i] + " me carol SUCCESS", message.getAttribute("MSG_TYPE") + " " + name + " " + message.getAttribute(name)
                    + " " + message.getFrom() + " " + message.getTo() + " " + message.status());
        }
        assertEquals("bob", last("team@muc.im").getAttribute("inviteAccount"));
        // Seventeen sends give seventeen rows, and splitting on "row: " yields one piece more; own
        // messages are expected under the name Me.
        await(() -> screen(activity).split("row: ").length == expected.length + 1 && screen(activity).contains("row: Me: hi\n"));
    }

    @Test
    public void localNoticeIsShownButNotSent() throws Exception {
        Activity activity = open("alice", 0).get();
        presenter(activity).sendLocalNotice(0, "alice", "note");
        // A local notice is stored without being sent, so its status stays CREATE.
        assertEquals(XsyMessage.Status.CREATE, last("alice@im").status());
        await(() -> screen(activity).endsWith(": note\ninput enabled: true"));
    }

    @Test
    public void sentProductIsShown() {
        GoodsSend goods = new GoodsSend();
        goods.name = "Tea";
        presenter(open("alice", 0).get()).sendProduct("alice", goods, true);
        // Checks the toast text and the stored isBuyer attribute together, with "true" coming from
        // String.valueOf.
        assertEquals("Tea true", ShadowToast.getTextOfLatestToast() + " " + last("alice@im").getAttribute("isBuyer"));
    }

    @Test
    public void revokedMessageShowsWithdrawn() throws Exception {
        Activity activity = open("alice", 0).get();
        ConversionContract.Presenter presenter = presenter(activity);
        presenter.sendText(0, "alice", "oops");
        presenter.sendText(1, "team", "oops");
        presenter.revokeMsg(0, "alice", last("alice@im").getId(), "TEXT");
        presenter.revokeMsg(1, "team", last("team@muc.im").getId(), "TEXT");
        // After the revoke, the team's last message is expected to have MSG_TYPE REVOKE_ACTION.
        assertEquals("REVOKE_ACTION", last("team@muc.im").getAttribute("MSG_TYPE"));
        // alice's last row is expected to show a revoke text that begins with the name Me.
        await(() -> screen(activity).endsWith("row: Me: Me撤回了一条消息\ninput enabled: true"));
    }

    @Test
    public void screenFollowsItsChatsNotifications() throws Exception {
        Activity alice = open("alice", 0).get();
        receive("alice", "me", "content", "yo");
        notify("msg/id/bob");
        notify("cleanmsg/id/bob");
        // Notices for another chat must neither redraw nor close alice's screen within half a
        // second.
        assertFalse(until(() -> screen(alice).contains("yo") || alice.isFinishing(), 500));
        notify("msg/id/alice");
        await(() -> screen(alice).contains("row: Ali: yo"));
        // After the rename in the data file, a msg/ico notice must update the row names, and a
        // friends notice must then retitle the screen.
        edit("\"Ali\"", "\"Al\"");
        notify("msg/ico/id/alice");
        await(() -> screen(alice).contains("row: Al: yo"));
        notify("friends");
        await(() -> screen(alice).startsWith("title: Al\n"));
        // Each of these group notices must close a freshly opened team screen.
        for (String path : new String[]{"cleanmsg/id/team", "imgroup/del", "imgroup/del/team"}) {
            Activity closing = open("team", 1).get();
            notify(path);
            await(closing::isFinishing);
        }
    }

    @Test
    public void redPacketShowsLoadingThenDetails() throws Exception {
        receive("alice", "me", "hbid", "hb1");
        ViewGroup rows = open("alice", 0).get().findViewById(R.id.list);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        // The loading dialog must already be showing right after the click, before the lookup
        // returns.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(rows.getContext().getString(R.string.red_packet_loading), shadowOf(loading).getMessage());
        // The details appear only after the loading dialog has closed.
        await(() -> !loading.isShowing());
        assertEquals("Alice的红包 8.88元\n恭喜发财", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void mutedAccountCannotTypeUntilUnmuted() throws Exception {
        Activity quiet = open("quiet", 1).get();
        // Waits for both the disabled input and the stored mute flag.
        await(() -> screen(quiet).endsWith("input enabled: false") && SpUtil.getSpeakfSetting("quiet"));
        // Rewrites entries ending in "me"} to name alice instead; an imgroup notice must then
        // re-enable typing.
        edit("\"me\"}", "\"alice\"}");
        notify("imgroup");
        await(() -> screen(quiet).endsWith("input enabled: true"));
    }

    @Test
    public void rowsShowSenderNamesAndAvatars() throws Exception {
        for (String from : new String[]{"alice", "bob", "carol"})
            receive(from, "team", "content", "hi");
        Activity activity = open("team", 1).get();
        ViewGroup rows = activity.findViewById(R.id.list);
        ImageView alice = rows.getChildAt(rows.getChildCount() - 3).findViewById(R.id.ico);
        ImageView bob = rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.ico);
        // Waits for all three names and for bob's avatar to load, while alice's avatar is expected
        // to stay the ic_head resource.
        await(() -> screen(activity).endsWith("row: Alice: hi\nrow: bob01: hi\nrow: Caro: hi\ninput enabled: true") && bob.getDrawable() != null);
        assertEquals(R.drawable.ic_head, shadowOf(alice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void closedScreenIgnoresLateAnswersAndNotifications() throws Exception {
        ActivityController<ConversionActivity> controller = open("team", 1);
        ConversionContract.Presenter presenter = presenter(controller.get());
        // getContact is called while the screen is stopped, and a send, a revoke and a cleanmsg
        // notice follow destroy; none of them may finish the activity or raise a toast within a
        // second.
        controller.pause().stop();
        presenter.getContact("old", true);
        controller.destroy();
        presenter.sendText(1, "team", "x");
        presenter.revokeMsg(1, "team", last("team@muc.im").getId(), "TEXT");
        notify("cleanmsg/id/team");
        assertFalse(until(() -> controller.get().isFinishing() || ShadowToast.getTextOfLatestToast() != null, 1000));
    }
}

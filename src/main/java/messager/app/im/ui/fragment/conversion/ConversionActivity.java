/*
 * Hosts one conversation: builds a Chat from the intent extras, gives it to a new fragment and to
 * a ConversionPresenter built around that fragment, then puts the fragment into the content area.
 */
package messager.app.im.ui.fragment.conversion;

import android.app.Activity;
import android.os.Bundle;

import common.app.im.event.Chat;

/** Opens the chat in the extras "id" and "type" (0 single, 1 group). */
public class ConversionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Chat chat = new Chat(getIntent().getStringExtra("id"), getIntent().getIntExtra("type", 0));
        ConversionFragment fragment = new ConversionFragment();
        // Set directly before the transaction because the fragment's onCreateView reads mChat.
        fragment.mChat = chat;
        new ConversionPresenter(fragment).setChat(chat);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}

/*
 * Runs a single chat on JMessage. onCreate checks for a logged-in user and otherwise opens
 * LoginActivity and finishes. With a user, it opens the conversation with the target, loads its
 * stored messages into the list the adapter shares, and registers for message events. Sending and
 * incoming events both append to that same list and scroll to the end. conversation stays null
 * when the login check ends onCreate early, and onResume, onPause and onDestroy test it for that
 * reason.
 */
package selbero;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import com.lx.triptogether.LoginActivity;
import com.lx.triptogether.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊界面：targetId 为对方的 userCode（也是 JMessage 用户名），targetAppKey 为 "" 表示本应用，convTitle 为标题
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    TextView title_tv;
    Button back_btn;
    ListView lv;
    EditText chat_et;
    Button send_btn;

    String targetId;
    String targetAppKey;
    Conversation conversation;
    List<Message> messages = new ArrayList<Message>();
    ChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // A null getMyInfo means no JMessage user is logged in; returning here leaves conversation
        // null.
        if (JMessageClient.getMyInfo() == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("tag", 1);
            startActivity(intent);
            finish();
            return;
        }
        targetId = getIntent().getStringExtra("targetId");
        targetAppKey = getIntent().getStringExtra("targetAppKey");

        title_tv = (TextView) findViewById(R.id.title_tv);
        back_btn = (Button) findViewById(R.id.titleback_btn);
        lv = (ListView) findViewById(R.id.chat_lv);
        chat_et = (EditText) findViewById(R.id.chat_et);
        send_btn = (Button) findViewById(R.id.send_btn);
        title_tv.setText(getIntent().getStringExtra("convTitle"));
        back_btn.setOnClickListener(this);
        send_btn.setOnClickListener(this);

        // 历史消息，最早的在前
        conversation = Conversation.createSingleConversation(targetId, targetAppKey);
        // messages is the same list object the adapter reads, so later additions need only
        // notifyDataSetChanged.
        messages.addAll(conversation.getAllMessage());
        adapter = new ChatAdapter(this, messages);
        lv.setAdapter(adapter);
        // Scrolls to the newest message; with no history the index passed is -1.
        lv.setSelection(messages.size() - 1);

        // Events then arrive in onEventMainThread on the main thread; onDestroy unregisters this
        // receiver.
        JMessageClient.registerEventReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (conversation != null) {
            // Tells JMessage this single chat is on screen; onPause's exitConversation undoes it,
            // so the pair brackets every visible period.
            JMessageClient.enterSingleConversation(targetId, targetAppKey);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (conversation != null) {
            JMessageClient.exitConversation();
        }
    }

    @Override
    protected void onDestroy() {
        if (conversation != null) {
            // Registration happened only when conversation was set, so the same test guards
            // unregistering.
            JMessageClient.unRegisterEventReceiver(this);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleback_btn:
                finish();
                break;
            case R.id.send_btn:
                String text = chat_et.getText().toString();
                // Blank or whitespace-only input is rejected, but the untrimmed text is what gets
                // sent.
                if (TextUtils.isEmpty(text.trim())) {
                    Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                Message message = conversation.createSendTextMessage(text);
                // Only a nonzero responseCode counts as failure and shows a toast; success is
                // silent.
                message.setOnSendCompleteCallback(new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        if (responseCode != 0) {
                            Toast.makeText(ChatActivity.this, "发送失败：" + responseMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                JMessageClient.sendMessage(message);
                // The message is listed at once, before the send result arrives, and stays listed
                // whether or not the send succeeds.
                messages.add(message);
                adapter.notifyDataSetChanged();
                lv.setSelection(messages.size() - 1);
                chat_et.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 接收消息（主线程），只显示当前聊天对象发来的
     */
    public void onEventMainThread(MessageEvent event) {
        Message message = event.getMessage();
        // Only received messages whose sender user name equals targetId are added. Messages from
        // other chats and copies of this user's own sends are dropped.
        if (message.getDirect() == MessageDirect.receive
                && targetId.equals(message.getFromUser().getUserName())) {
            messages.add(message);
            adapter.notifyDataSetChanged();
            lv.setSelection(messages.size() - 1);
        }
    }

    private class ChatAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Message> list;

        public ChatAdapter(Context c, List<Message> list) {
            inflater = LayoutInflater.from(c);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable across inserts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_item, null);
                holder = new ViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.chat_item_layout);
                holder.content_tv = (TextView) convertView.findViewById(R.id.chat_content_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Message message = list.get(position);
            // Every message is read as TextContent, the only kind this screen sends.
            holder.content_tv.setText(((TextContent) message.getContent()).getText());
            // 自己发的靠右，对方发的靠左
            holder.layout.setGravity(message.getDirect() == MessageDirect.send ? Gravity.RIGHT : Gravity.LEFT);
            return convertView;
        }

        private class ViewHolder {
            LinearLayout layout;
            TextView content_tv;
        }
    }
}

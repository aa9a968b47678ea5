/*
 * Runs one chat screen on top of the EMClient chat SDK. onActivityCreated reads the chat type and
 * peer id from the arguments, then calls findViews, initChat and initListeners in that order,
 * because each step uses views or the conversation that the step before it set up. Text, images,
 * expressions and forwarded messages all pass through sendMessage, which sets the chat type, hands
 * the message to the SDK and reloads the list. The camera and gallery buttons first check
 * permissions, then start activities whose results return through onActivityResult with request
 * codes 2 and 3. Between onResume and onStop the fragment is the SDK's message listener, and
 * incoming or changed messages redraw the list once messageListReady is true.
 */
package com.share.book.easechat.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.PathUtil;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.easechat.ChatSessionManager;
import com.share.book.easechat.chatrow.ChatRowProvider;
import com.share.book.easechat.util.ConversationTypeUtils;
import com.share.book.easechat.view.EaseChatMessageList;
import com.share.book.utils.ActionCallback;
import com.share.book.utils.PermissionUtils;
import com.share.book.utils.RomUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class ChatFragment2 extends BaseFragment implements EMMessageListener{
    /**
     * The camera and gallery buttons pass this whole array to both the permission check and the
     * request, so all three must be granted before either action runs.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Callback for the rationale dialog: on allow it requests PERMISSIONS with request code 0. It
     * holds the activity only through a weak reference, so the dialog's callback does not keep the
     * activity reachable.
     */
    private final class PermissionRequester implements ActionCallback {
        private final WeakReference<Activity> activityRef;

        private PermissionRequester(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void onSuccess() {
            Activity activity = this.activityRef.get();
            // The activity may already be collected when the button is pressed, and then no
            // request is made.
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, ChatFragment2.PERMISSIONS, 0);
            }
        }

        public void onFailure() {
            if (this.activityRef.get() == null) {
            }
        }
    }

    /**
     * Serves both as the fallback message count when the SDK returns no list and as index 0, the
     * first message in the loaded list.
     */
    private final int defaultValue = 0;
    protected InputMethodManager inputMethodManager;
    protected String conversationId;
    /**
     * Read from the arguments with 1 as the default. Type 1 shows the peer name as the title and
     * hides nicknames, 2 sends as group chat and 3 as chat room. Any other value keeps the chat
     * type the message was created with.
     */
    protected int chatType;
    protected EMConversation conversation;
    protected EaseChatMessageList messageList;
    protected ClipboardManager clipboardManager;
    protected File cameraFile;
    protected SwipeRefreshLayout refreshLayout;
    protected ListView listView;
    /**
     * The pull-to-refresh handler refuses to load while this is true, and clears it after each
     * load.
     */
    protected boolean loadingMore;
    /**
     * Set to the message whose resend icon was tapped, before the listener is told about it.
     */
    protected EMMessage selectedMessage;
    protected ChatActionListener chatListener;
    /**
     * Becomes true at the end of setupMessageList. Until then the list has no conversation loaded,
     * so sendMessage, onResume and the SDK callbacks skip reload and refresh.
     */
    private boolean messageListReady;

    protected String conversationName;

    private EditText chatInput;
    private ImageView addButton;

    protected Bundle arguments;

    protected Handler handler = new Handler();

    /**
     * One listener shared by all the buttons, dispatching on view id; initListeners attaches it to
     * each view.
     */
    class ChatClickListener implements android.view.View.OnClickListener {
        ChatClickListener() {
        }

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_list:
                    ChatFragment2.this.hideKeyboard();
                    break;
                case R.id.chat_content:
                    // A tap on the text field hides the bottom panel that the chat_add button
                    // opens.
                    ChatFragment2.this.getView().findViewById(R.id.layout_bottom).setVisibility(View.GONE);
                    break;

                case R.id.chat_send:
                    // Sends whatever the field holds. The text watcher only shows this button
                    // while the trimmed text is non-empty.
                    ChatFragment2.this.sendTextMessage(ChatFragment2.this.chatInput.getText().toString());
                    ChatFragment2.this.chatInput.setText("");
                    break;

                case R.id.chat_add:
                    ChatFragment2.this.hideKeyboard();
                    // Hide the keyboard first and show the bottom panel 500 ms later, after the
                    // keyboard has had time to close, unless the chat has left the screen by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ChatFragment2.this.getView() != null) {
                                ChatFragment2.this.getView().findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
                            }
                        }
                    },500);
                    break;

                case R.id.take_camera:
                    // With all permissions granted the camera opens at once. Otherwise the path
                    // depends on whether a rationale is due, which the existing comments describe
                    // as an earlier denial.
                    if(PermissionUtils.hasPermissions(getActivity(), PERMISSIONS)){
                        takeCamera();
                    }else{
                        if(PermissionUtils.shouldShowRationale(getActivity(), PERMISSIONS)){
                            //说明被拒绝了一次,显示dialog解释说明
                            requestPermissionWithDialog("是否允许打开相机权限",new ChatFragment2.PermissionRequester(getActivity()));
                        }else{
                            //没有提示了,仍然继续申请权限
                            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                                ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开相机权限");
                            } else {
                                SharedPrefs.putBoolean("first_initial_app", false);
                            }
                            // Request code 1, unlike the code 0 that PermissionRequester uses.
                            requestPermissions(PERMISSIONS, 1);
                        }
                    }

                    break;

                case R.id.take_gallery:
                    // Same permission flow as the camera button, ending in pickGalleryImage when
                    // everything is granted.
                    if(PermissionUtils.hasPermissions(getActivity(),PERMISSIONS)){
                        pickGalleryImage();
                    }else{
                        if(PermissionUtils.shouldShowRationale(getActivity(),PERMISSIONS)){
                            //说明被拒绝了一次,显示dialog解释说明
                            requestPermissionWithDialog("是否允许打开相机权限",new ChatFragment2.PermissionRequester(getActivity()));
                        }else{
                            //没有提示了,仍然继续申请权限
                            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                                ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开相机权限");
                            } else {
                                SharedPrefs.putBoolean("first_initial_app", false);
                            }
                            requestPermissions(PERMISSIONS, 1);
                        }
                    }
                    break;
                case R.id.top_back:
                    getActivity().finish();
                    break;
            }

        }
    }

    protected boolean hasMoreMessages = true;
    protected int pageSize = 20;

    private View.OnClickListener clickListener = new ChatClickListener();

    /**
     * The callback alone decides what each dialog button does.
     */
    private void requestPermissionWithDialog(String message,@NonNull ActionCallback callback) {
        showPermissionDialog(message,callback);
    }

    /**
     * Needs findViews to have set chatInput, addButton and messageList first, since all three are
     * dereferenced here.
     */
    private void initListeners() {
        getView().findViewById(R.id.chat_send).setOnClickListener(this.clickListener);
        getView().findViewById(R.id.take_camera).setOnClickListener(this.clickListener);
        getView().findViewById(R.id.take_gallery).setOnClickListener(this.clickListener);
        getView().findViewById(R.id.top_back).setOnClickListener(this.clickListener);
        this.messageList.setOnClickListener(this.clickListener);
        this.addButton.setOnClickListener(this.clickListener);
        this.chatInput.setOnClickListener(this.clickListener);
        this.chatInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing two spaces trims to length 0, so the add button stays and send
                // is hidden; typing "a" swaps the two.
                if (s.toString().trim().length() > 0) {
                    ChatFragment2.this.addButton.setVisibility(View.GONE);
                    ChatFragment2.this.getView().findViewById(R.id.chat_send).setVisibility(View.VISIBLE);
                    return;
                }
                ChatFragment2.this.addButton.setVisibility(View.VISIBLE);
                ChatFragment2.this.getView().findViewById(R.id.chat_send).setVisibility(View.GONE);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The send action is consumed even when the input is
                // empty, so nothing else handles it.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!TextUtils.isEmpty(ChatFragment2.this.chatInput.getText().toString())) {
                        ChatFragment2.this.sendTextMessage(ChatFragment2.this.chatInput.getText().toString());
                        ChatFragment2.this.chatInput.setText("");
                    }
                    handled = true;

                }
                return handled;
            }
        });
    }



    /**
     * setCancelable(false) means the dialog closes only through one of its two buttons, so
     * onSuccess or onFailure runs when it is dismissed.
     */
    private void showPermissionDialog( String message,final ActionCallback callback) {
    new AlertDialog.Builder(context).setPositiveButton("允许", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            callback.onSuccess();
        }
    }).setNegativeButton("不允许", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            callback.onFailure();
        }
    }).setCancelable(false).setMessage(message).show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain every id that findViews, initListeners and the click listener
        // look up.
        return inflater.inflate(R.layout.ease_fragment_chat, container, false);
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: camera capture, 3: gallery pick
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // The camera writes to the file that takeCamera named; if that file was not
                // created, nothing is sent.
                if (this.cameraFile != null && this.cameraFile.exists()) {
                    sendImageMessage(this.cameraFile.getAbsolutePath());
                }
            } else if (requestCode == 3 && data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    handleImageUri(selectedImage);
                }
            }
        }
    }

    /**
     * First queries the content resolver for the _data column, which holds a file path for
     * media-store URIs. If the query gives no cursor, the URI's own path is tried as a file. A
     * not-found toast appears when neither yields an image.
     */
    protected void handleImageUri(Uri selectedImage) {
        Cursor cursor = getActivity().getContentResolver().query(selectedImage, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            // Only the first row is read.
            cursor.moveToFirst();
            String picturePath = cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
            // Both a null value and the literal text "null" count as no path.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(getActivity(), R.string.cant_find_pictures, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendImageMessage(picturePath);
            return;
        }
        // Reached only when the query returned no cursor.
        File file = new File(selectedImage.getPath());
        if (file.exists()) {
            sendImageMessage(file.getAbsolutePath());
            return;
        }
        Toast toast = Toast.makeText(getActivity(), R.string.cant_find_pictures, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public void setChatListener(ChatActionListener listener) {
        this.chatListener = listener;
    }

    /**
     * Within this class it is called only from sendForwardedMessage, for big-expression messages.
     */
    protected void sendExpressionMessage(String expressionText, String expressionId) {
        sendMessage(ConversationTypeUtils.createExpressionMessage(this.conversationId, expressionText, expressionId));
    }

    /**
     * Must run after findViews, since it uses messageList and refreshLayout, and needs the
     * fragment arguments. A forward_msg_id argument makes the chat begin by sending a copy of that
     * stored message.
     */
    protected void initChat() {

        // Only one-to-one chats (type 1) get the conversation name as the title.
        if (this.chatType == 1) {
            ((TextView) getView().findViewById(R.id.top_title)).setText(this.conversationName);
        }

        loadConversation();
        setupMessageList();
        setupRefreshListener();
        String forwardMsgId = getArguments().getString("forward_msg_id");
        if (forwardMsgId != null) {
            // Sent after setupMessageList, so messageListReady is already true and the list
            // reloads to show the copy.
            sendForwardedMessage(forwardMsgId);
        }
    }

    protected void findViews() {
        this.chatInput = (EditText) getView().findViewById(R.id.chat_content);
        this.addButton = (ImageView) getView().findViewById(R.id.chat_add);
        this.messageList = (EaseChatMessageList) getView().findViewById(R.id.message_list);
        // Every chat type except 1 shows sender nicknames on rows.
        if (this.chatType != 1) {
            this.messageList.setShowUserNick(true);
        }
        this.listView = this.messageList.getListView();
        this.refreshLayout = this.messageList.getSwipeRefreshLayout();
        this.refreshLayout.setColorSchemeResources(new int[]{R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light});
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The keyboard does not open when the chat is
        // entered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }

    /**
     * Passes true so the SDK creates the conversation if it is missing, marks everything read,
     * then tops up the in-memory messages to one page from the local database. Example: 5 in
     * memory, 50 stored, pageSize 20 loads 15 more, starting from the id of the first message in
     * memory. With none in memory msgId stays null.
     */
    protected void loadConversation() {

        this.conversation = EMClient.getInstance().chatManager().getConversation(this.conversationId, ConversationTypeUtils.getConversationType(this.chatType), true);
        this.conversation.markAllMessagesAsRead();
        List<EMMessage> msgs = this.conversation.getAllMessages();
        int msgLen = msgs != null ? msgs.size() : this.defaultValue;
        // Nothing is loaded when memory already holds every stored message or a full page.
        if (msgLen < this.conversation.getAllMsgCount() && msgLen < this.pageSize) {
            String msgId = null;
            if (!(msgs == null || msgs.size() <= 0)) {
                msgId = msgs.get(this.defaultValue).getMsgId();
            }
            this.conversation.loadMoreMsgFromDB(msgId, this.pageSize - msgLen);
        }
    }

    /**
     * Passes the listener's ChatRowProvider, or null without a listener, to the list along with
     * the id and type. A touch on the list hides the keyboard but returns false, so scrolling and
     * item clicks still receive the event.
     */
    protected void setupMessageList() {
        this.messageList.loadConversation(this.conversationId, this.chatType, this.chatListener != null ? this.chatListener.getChatExtension() : null);
        setupItemClickListener();
        this.messageList.getListView().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ChatFragment2.this.hideKeyboard();
                return false;
            }
        });
        // Set last, only after the list has loaded the conversation.
        this.messageListReady = true;
    }

    protected void setupItemClickListener() {
        // A tap on an unsent message's status icon resends it. The listener's methods receive
        // events under other names: avatar taps go to onTextClick, long avatar taps to
        // onAvatarClick, long message taps to
        // onMessageClick and resend taps to onMessageAction.
        this.messageList.setItemClickListener(new EaseChatMessageList.ItemClickListener() {
            @Override
            public void onMessageClick(EMMessage message) {
                ChatFragment2.this.resendMessage(message);
            }

            @Override
            public void onAvatarClick(String username) {
                if (ChatFragment2.this.chatListener != null) {
                    ChatFragment2.this.chatListener.onTextClick(username);
                }
            }

            @Override
            public void onMessageResend(EMMessage message) {
                ChatFragment2.this.selectedMessage = message;
                if (ChatFragment2.this.chatListener != null) {
                    ChatFragment2.this.chatListener.onMessageAction(message);
                }
            }

            @Override
            public void onAvatarLongClick(String username) {
                if (ChatFragment2.this.chatListener != null) {
                    ChatFragment2.this.chatListener.onAvatarClick(username);
                }
            }

            @Override
            public boolean onMessageLongClick(EMMessage message) {
                // Without a listener the long press is not consumed.
                if (ChatFragment2.this.chatListener == null) {
                    return false;
                }
                return ChatFragment2.this.chatListener.onMessageClick(message);
            }
        });
    }

    /**
     * Pull-to-refresh loads one older page after a 600 ms delay. It loads only if the list is
     * scrolled to the top, no load is in progress and more messages remain. Otherwise it just
     * shows the no-more-messages toast.
     */
    protected void setupRefreshListener() {
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (ChatFragment2.this.listView.getFirstVisiblePosition() != 0 || ChatFragment2.this.loadingMore || !ChatFragment2.this.hasMoreMessages) {
                            Toast.makeText(ChatFragment2.this.getActivity(), ChatFragment2.this.getResources().getString(R.string.no_more_messages), Toast.LENGTH_SHORT).show();
                        } else {
                            List<EMMessage> messages;
                            try {
                                if (ChatFragment2.this.chatType == 1) {
                                    // Asks for pageSize messages, starting from the id of the
                                    // first message in the list.
                                    messages = ChatFragment2.this.conversation.loadMoreMsgFromDB(ChatFragment2.this.messageList.getMessage(ChatFragment2.this.defaultValue).getMsgId(), ChatFragment2.this.pageSize);

                                } else {
                                    messages = ChatFragment2.this.conversation.loadMoreMsgFromDB(ChatFragment2.this.messageList.getMessage(ChatFragment2.this.defaultValue).getMsgId(), ChatFragment2.this.pageSize);
                                }
                            } catch (Exception e) {
                                // On any exception the spinner stops and the paging flags stay as
                                // they were.
                                ChatFragment2.this.refreshLayout.setRefreshing(false);
                                return;
                            }
                            // Example: pageSize 20 with 12 returned passes 11 to scrollToMessage
                            // and clears hasMoreMessages, since a short page ends paging. 20
                            // returned keeps it true, and an empty result clears it.
                            if (messages.size() > 0) {
                                ChatFragment2.this.messageList.scrollToMessage(messages.size() - 1);
                                if (messages.size() != ChatFragment2.this.pageSize) {
                                    ChatFragment2.this.hasMoreMessages = false;

                                }
                            } else {
                                ChatFragment2.this.hasMoreMessages = false;

                            }
                            ChatFragment2.this.loadingMore = false;
                        }
                        // Runs on both branches, so the spinner stops whether or not a page was
                        // loaded.
                        ChatFragment2.this.refreshLayout.setRefreshing(false);

                    }
                }, 600);
            }
        });
    }

    public void exitChat() {
        getActivity().finish();
    }

    /**
     * Names the file after the current user plus the time in milliseconds, creates its directory,
     * and passes its file URI as the output extra so the camera writes there. onActivityResult
     * sends it under request code 2.
     */
    protected void takeCamera() {
        if (ConversationTypeUtils.isSdCardExist()) {
            this.cameraFile = new File(PathUtil.getInstance().getImagePath(), EMClient.getInstance().getCurrentUser() + System.currentTimeMillis() + ".jpg");
            this.cameraFile.getParentFile().mkdirs();
            startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", Uri.fromFile(this.cameraFile)), 2);
            return;
        }
        Toast.makeText(getActivity(), R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
    }

    protected void pickGalleryImage() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
        } else {
            intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, 3);
    }

    protected void hideKeyboard() {
        // inputMethodManager must
        // already be set by findViews.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getActivity().getCurrentFocus() != null) {
            this.inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Null messages are ignored. The listener sees the message before its chat type is set and
     * before it is sent, so any change it makes goes out with the message.
     */
    protected void sendMessage(EMMessage message) {
        if (message != null) {
            if (this.chatListener != null) {
                this.chatListener.onMessageSending(message);
            }

            if (this.chatType == 2) {
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (this.chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            }

            EMClient.getInstance().chatManager().sendMessage(message);
            // reload shows the new message, but only once the list has a conversation loaded.
            if (this.messageListReady) {
                this.messageList.reload();
            }
        }
    }

    protected void sendTextMessage(String content) {
        sendMessage(EMMessage.createTxtSendMessage(content, this.conversationId));
    }

    /**
     * Resets the status to CREATE and sends the same message object again, then refresh redraws
     * its row. Unlike sendMessage, it neither notifies the listener nor checks messageListReady.
     */
    public void resendMessage(EMMessage message) {
        message.setStatus(EMMessage.Status.CREATE);
        EMClient.getInstance().chatManager().sendMessage(message);
        this.messageList.refresh();
    }

    protected void sendImageMessage(String imagePath) {
        // The false argument sends the image without the original-size option.
        sendMessage(EMMessage.createImageSendMessage(imagePath, false, this.conversationId));
    }



    /**
     * Arguments are read first because findViews checks chatType and initChat needs
     * conversationId. They must be present, or getInt fails on null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        this.arguments = getArguments();
        this.chatType = this.arguments.getInt("chatType", 1);
        this.conversationId = this.arguments.getString("userId");
        this.conversationName = this.arguments.getString("userName");
        findViews();
        initChat();
        initListeners();
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Sends the stored message's content to this chat as a new message. Big expressions keep their
     * expression id, plain text is copied, and images use the local file or, if that file is gone,
     * the thumbnail. Other types send nothing. If the source came from a chat room, that room is
     * left afterwards.
     */
    protected void sendForwardedMessage(String forwardMsgId) {
        EMMessage forwardMsg = EMClient.getInstance().chatManager().getMessage(forwardMsgId);
        switch (forwardMsg.getType()) {
            case TXT:
                if (forwardMsg.getBooleanAttribute("em_is_big_expression", false)) {
                    sendExpressionMessage(((EMTextMessageBody) forwardMsg.getBody()).getMessage(), forwardMsg.getStringAttribute("em_expression_id", null));
                    break;
                }
                sendTextMessage(((EMTextMessageBody) forwardMsg.getBody()).getMessage());
                break;
            case IMAGE:
                String filePath = ((EMImageMessageBody) forwardMsg.getBody()).getLocalUrl();
                // An image with no local path sends nothing.
                if (filePath != null) {
                    if (!new File(filePath).exists()) {
                        filePath = ((EMImageMessageBody) forwardMsg.getBody()).thumbnailLocalPath();
                    }
                    sendImageMessage(filePath);
                    break;
                }
                break;
        }
        if (forwardMsg.getChatType() == EMMessage.ChatType.ChatRoom) {
            EMClient.getInstance().chatroomManager().leaveChatRoom(forwardMsg.getTo());
        }
    }

    /**
     * Registers the activity with ChatSessionManager and this fragment with the SDK, and onStop
     * undoes both. The refresh redraws the list after the pause.
     */
    public void onResume() {
        super.onResume();
        if (this.messageListReady) {
            this.messageList.refresh();
        }
        ChatSessionManager.getInstance().addActivity(getActivity());
        EMClient.getInstance().chatManager().addMessageListener(this);
    }

    /**
     * Command messages are ignored here.
     */
    public void onCmdMessageReceived(List<EMMessage> list) {
    }

    /**
     * Status changes, deliveries and read receipts only redraw the list, once it is ready.
     */
    public void onMessageChanged(EMMessage message, Object o) {
        if (this.messageListReady) {
            this.messageList.refresh();
        }
    }

    public void onMessageDelivered(List<EMMessage> list) {
        if (this.messageListReady) {
            this.messageList.refresh();
        }
    }

    public void onMessageRead(List<EMMessage> list) {
        if (this.messageListReady) {
            this.messageList.refresh();
        }
    }

    /**
     * For group and chat-room messages the recipient is the conversation id; for one-to-one chats
     * the sender is. Example: with conversationId "u1", a single-chat message from "u1" reloads
     * the list, notifies and is marked read, while one from "u2" only triggers the unread
     * notification.
     */
    public void onMessageReceived(List<EMMessage> list) {
        for (EMMessage message : list) {
            String username;
            if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
                username = message.getTo();
            } else {
                username = message.getFrom();
            }
            if (username.equals(this.conversationId) || message.getTo().equals(this.conversationId)) {
                this.messageList.reload();
                ChatSessionManager.getInstance().getNotifier().notifyReceived(message);
                this.conversation.markMessageAsRead(message.getMsgId());
            } else {
                ChatSessionManager.getInstance().getNotifier().notifyUnread(message);
            }
        }
    }

    /**
     * Removing the listener here pairs with onResume, so this fragment no longer marks arriving
     * messages read once it is stopped.
     */
    public void onStop() {
        super.onStop();
        EMClient.getInstance().chatManager().removeMessageListener(this);
        ChatSessionManager.getInstance().removeActivity(getActivity());
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The methods receive events other than the ones their names suggest, as described in
     * setupItemClickListener. onMessageSending runs for each message passing through sendMessage,
     * and getChatExtension is read in setupMessageList.
     */
    public interface ChatActionListener {
        void onAvatarClick(String username);

        /**
         * Its return value decides whether a long press on a message is consumed.
         */
        boolean onMessageClick(EMMessage message);

        void onMessageAction(EMMessage message);

        void onMessageSending(EMMessage message);

        void onTextClick(String text);

        ChatRowProvider getChatExtension();
    }
}

/*
 * Binds Tencent IM messages into a chat list, using a left layout for other people's messages and
 * a right layout for the user's own. getView picks or re-inflates the row layout by sender side.
 * bindMessage then sets the time label, bubble background, content and avatar, handing the first
 * text, image or sound element to bindText, bindImage or bindSound. Times come from a map keyed by
 * message id and avatars from setAvatarUrls. Taps on the send-failure icon go to a
 * MessageActionListener registered with setActionListener.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.LookAtTheBigPictureActivity;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.VoiceRecorderPlayer;
import com.app.huibo.widget.EmojiManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人聊天界面
 */
public class ChatMessageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Held by reference from the constructor, so changes the caller makes to that list appear
     * after a refresh.
     */
    private List<TIMMessage> messages=new ArrayList<>();
    //左边头像的url
    private String leftAvatarUrl="";
    //右边头像的url
    private String rightAvatarUrl="";
    //聊天时间
    private Map<String,String>messageTimes=new HashMap<>();
    //item的id
    private HashMap<String,Integer>idPositions=new HashMap<>();
    /**
     * A null data list or null times map leaves the empty default in place, so getCount returns 0
     * or no time labels appear.
     */
    public ChatMessageAdapter(Activity activity, List<TIMMessage> data, Map<String,String>messageTimes){
        idPositions.clear();
        if(data!=null){
            this.messages=data;
        }
        if(messageTimes!=null){
            this.messageTimes=messageTimes;
        }
        this.activity=activity;
        inflater= LayoutInflater.from(activity);
    }

    /**
     * Only stores the URLs. Rows pick them up the next time they are bound, so call this before
     * display or refresh afterwards.
     */
    public void setAvatarUrls(String left,String right){
        this.leftAvatarUrl=left;
        this.rightAvatarUrl=right;
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final TIMMessage message=messages.get(position);
        boolean self=message.isSelf();
        ViewHolder holder;
        // The left and right layouts differ, so a recycled view is reused only when its holder's
        // isSelf matches the message. Otherwise a new row is inflated for the correct side.
        if(convertView==null||((ViewHolder) convertView.getTag()).isSelf!=self){
            holder=new ViewHolder();
            if(!self){
                holder.isSelf=false;
                convertView=inflater.inflate(R.layout.chatting_item_left, null);
            }else{
                holder.isSelf=true;
                convertView=inflater.inflate(R.layout.chatting_item_right, null);
            }
            holder.timeText=convertView.findViewById(R.id.tv_chat_time);
            holder.avatar=convertView.findViewById(R.id.iv_chat_head);
            holder.contentText=convertView.findViewById(R.id.tv_chat_text_content);
            holder.voiceText=convertView.findViewById(R.id.tv_chat_voice_content);
            holder.imageContent=convertView.findViewById(R.id.iv_chat_image_content);
            holder.sendingProgress=convertView.findViewById(R.id.pb_sending);
            holder.sendFail=convertView.findViewById(R.id.iv_send_fail);
            holder.voiceAnim=convertView.findViewById(R.id.iv_chat_voice_anima);
            holder.contentLayout=convertView.findViewById(R.id.rl_content);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        bindMessage(holder,message);
        // The click handler is attached only when the inflated layout contains a send-failure
        // icon.
        if(null!=holder.sendFail){
            holder.sendFail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no registered listener the tap does nothing. With one, the icon is
                    // swapped for the progress bar at once, before any new status is bound.
                    if(listener!=null){
                        listener.onMessageAction(message,position);
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendingProgress.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
        return convertView;
    }


    /**
     * 绑定消息
     */
    private void bindMessage(ViewHolder holder, TIMMessage message){
        String messageTime = messageTimes.get(message.getMsgId());
        // A message id with no time entry hides the label. For example, a map holding only another
        // id leaves this row without a time.
        holder.timeText.setVisibility(TextUtils.isEmpty(messageTime)?View.GONE:View.VISIBLE);
        holder.timeText.setText(messageTime);

        boolean self = message.isSelf();
        if(self){
            holder.contentLayout.setBackground(activity.getResources().getDrawable(R.drawable.chat_right_bgm));
        }else{
            holder.contentLayout.setBackground(activity.getResources().getDrawable(R.drawable.chat_left_bgm));
        }
        // Only the first element that is text, image or sound is shown, since the loop stops
        // there. Other element types are passed over.
        for(int i=0;i<message.getElementCount();i++){
            TIMElem elem = message.getElement(i);
            TIMElemType elemType = elem.getType();
            if(elemType== TIMElemType.Text){
                bindText(holder,((TIMTextElem)elem).getText());
                break;
            }else if(elemType== TIMElemType.Image){
                TIMImageElem timImageElem=(TIMImageElem) elem;
                bindImage(holder,self,timImageElem.getPath(),timImageElem.getImageList());
                break;
            }else if(elemType== TIMElemType.Sound){
                bindSound(holder,(TIMSoundElem) elem,self,message.getMsgId());
                break;
            }
        }
        // Send status applies to the user's own messages only. The progress bar shows while
        // Sending and the failure icon while SendFail, so the right layout must contain both
        // views.
        if(self){
            int status = message.status().getStatus();
            holder.sendingProgress.setVisibility(status== TIMMessageStatus.Sending.getStatus()?View.VISIBLE:View.GONE);
            holder.sendFail.setVisibility(status== TIMMessageStatus.SendFail.getStatus()?View.VISIBLE:View.GONE);
            if(!TextUtils.isEmpty(rightAvatarUrl)){
                ImageLoader.getInstance().display(activity,rightAvatarUrl,holder.avatar,R.mipmap.sign_logo_icon,false);
            }
        }else{
            if(!TextUtils.isEmpty(leftAvatarUrl)){
                ImageLoader.getInstance().display(activity,leftAvatarUrl,holder.avatar,R.mipmap.sign_logo_icon,false);
            }
        }
    }
    private void bindText(ViewHolder holder,String content){
        holder.contentText.setVisibility(View.VISIBLE);
        holder.voiceText.setVisibility(View.GONE);
        holder.voiceAnim.setVisibility(View.GONE);
        holder.imageContent.setVisibility(View.GONE);
        SpannableString spannableString= EmojiManager.getInstance()
                .applyExpressions(activity,content,1);
        holder.contentText.setText(spannableString);
        // Clears any voice or image click handler left on a recycled bubble.
        holder.contentLayout.setOnClickListener(null);
    }

    /**
     * 绑定语音消息，本地没有语音文件时先下载
     * */
    private void bindSound(final ViewHolder holder, TIMSoundElem timSoundElem, final boolean self, String msgId) {
        holder.contentText.setVisibility(View.GONE);
        holder.voiceText.setVisibility(View.VISIBLE);
        holder.voiceAnim.setVisibility(View.VISIBLE);
        holder.imageContent.setVisibility(View.GONE);
        holder.contentText.setText("");
        holder.voiceText.setText(String.valueOf(timSoundElem.getDuration()));
        // The local file is named after the message id; for example, id "m1" gives voiceDir +
        // "/m1.mp3". A download to that path starts only when the file does not exist yet.
        final String path=AppPaths.voiceDir+"/"+ msgId +".mp3";
        File file=new File(path);
        if(!file.exists()){
            timSoundElem.getSoundToFile(path, new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                }
                @Override
                public void onSuccess() {
                }
            });
        }

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays from the same path, passing 1 for the user's own messages and 2 for other
                // people's.
                VoiceRecorderPlayer.getInstance().play(activity,path,
                        holder.voiceAnim,self?1:2);
            }
        });
    }

    private void bindImage(ViewHolder holder, boolean self, String path, ArrayList<TIMImage> imageList) {
        holder.contentText.setVisibility(View.GONE);
        holder.voiceText.setVisibility(View.GONE);
        holder.voiceAnim.setVisibility(View.GONE);
        holder.imageContent.setVisibility(View.VISIBLE);
        String thumbUrl="";
        String largeUrl="";
        // The user's own images use the local path for both the thumbnail and the full view.
        // Received images take their URLs from the image list, and when several entries share a
        // type, the last one wins.
        if(self){
            thumbUrl=path;
            largeUrl=path;
            // Replaces the bubble background that bindMessage set with an image-specific one for
            // each side.
            holder.contentLayout.setBackground(activity.getResources().getDrawable(R.drawable.chat_myself_tupian_shu_bgm));
        }else{
            holder.contentLayout.setBackground(activity.getResources().getDrawable(R.drawable.chat_left_tupian_shu_bgm));
            if(imageList!=null&&imageList.size()>0){
                for(TIMImage timImage:imageList){
                    String url=timImage.getUrl();
                    if(timImage.getType().equals(TIMImageType.Thumb)){
                        thumbUrl=url;
                    }else if(timImage.getType().equals(TIMImageType.Large)){
                        largeUrl=url;
                    }
                }
            }
        }
        // With no thumbnail URL, the placeholder image is shown. Otherwise the URL is also stored
        // as the view's tag before loading.
        if(!TextUtils.isEmpty(thumbUrl)){
            holder.imageContent.setTag(thumbUrl);
            ImageLoader.getInstance().display(activity,thumbUrl,
                    holder.imageContent,R.mipmap.morenzhaopian,true);
        }else{
            holder.imageContent.setImageResource(R.mipmap.morenzhaopian);
        }
        final String thumb=thumbUrl;
        final String large=largeUrl;
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LookAtTheBigPictureActivity.startWithUrls(activity,thumb,large);
            }
        });
    }
    static class ViewHolder{
        /**
         * Records which layout, left or right, this holder belongs to, so getView can tell whether
         * a recycled view fits the message.
         */
        private boolean isSelf;
        //聊天时间
        private TextView timeText;
        //头像
        private ImageView avatar;
        //聊天文本
        private TextView contentText;
        //聊天语音
        private TextView voiceText;
        //聊天图片
        private ImageView imageContent;
        //发送消息中
        private ProgressBar sendingProgress;
        //发送失败图片
        private ImageView sendFail;
        //语音播放动画
        private ImageView voiceAnim;
        //聊天布局
        private RelativeLayout contentLayout;
    }
    /**
     * Stays null until setActionListener is called.
     */
    private MessageActionListener listener;
    public void setActionListener(MessageActionListener listener){
        this.listener=listener;
    }
    /**
     * Called when the user taps a message's failure icon, with the message and its list position.
     */
    public interface MessageActionListener{
        void onMessageAction(TIMMessage message,int position);
    }
}

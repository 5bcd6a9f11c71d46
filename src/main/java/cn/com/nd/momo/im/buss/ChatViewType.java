/*
 * Maps chat messages to list-row view types and builds the matching row views for a chat adapter.
 * Each constant except TIME has an outgoing and an incoming view type: outgoing uses the ordinal
 * (0–7) and incoming adds the constant count 8, so ids run 0–14 and getTypeCount returns 15.
 * getItemViewType picks an id from a message's content class and direction. createView turns that
 * id back into a layout through getLayout, inflates it, and stores a ChatViewHolder subclass as
 * the view's tag so the adapter can refill recycled rows.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.view.CustomImageView;

/**
 * 聊天界面 Adapter View 类型
 * 
 */
public enum ChatViewType {
    //图片类型
    IMAGE,
    //语音类型
    AUDIO,
    //文本类型
    TEXT,
    //长文本
    LONGTEXT,
    //文件
    FILE,
    //名片
    CONTACT,
    //换手机
    MOBILE_MODIFY,
    //时间类型
    TIME(false);

    // 是否有IN/OUT两种类型
    private boolean both = true;

    /**
     * Used by every constant except TIME, so those keep both = true and get separate incoming and
     * outgoing view types.
     */
    private ChatViewType() {

    }

    /**
     * Only TIME passes false, giving it one view type shared by both directions.
     */
    private ChatViewType(boolean both) {
        this.both = both;
    }

    /**
     * 获取View Type 类型数目
     * 
     * @return
     */
    public static int getTypeCount() {
        // Counts one slot per direction: seven two-way constants plus TIME give 7*2 + 1 = 15, one
        // more than the largest id 14 that getType can return.
        int size = 0;
        for (ChatViewType ele : values()) {
            size += ele.both ? 2 : 1;
        }
        return size;
    }

    /**
     * 获取类型
     * 
     * @param out
     *            是否为out类型
     * @return
     */
    public int getType(boolean out) {
        // Incoming ids are shifted past all ordinals; for example TEXT is 2 when outgoing and 2 +
        // 8 = 10 when incoming, while TIME is 7 either way.
        return both && !out ? (ordinal() + values().length) : ordinal();
    }

    public static boolean isOut(int location) {
        // values()[0].ordinal() is always 0, so the bound is just the constant count 8; TIME's
        // single id 7 therefore reads as outgoing.
        return location < values().length + values()[0].ordinal();
    }

    /**
     * 获取实际位置，IN状态的位置减去类型数目
     * 
     * @param location
     *            类型位置
     * @return
     */
    public static int getRealType(int location) {
        // Reverses getType: 10 maps back to 2 (TEXT), and ids 0–7 are returned unchanged.
        return isOut(location) ? location : location - values().length;
    }

    /**
     * 获取类型对应的Layout
     * 
     * @param location
     *            类型位置
     * @return
     */
    public static int getLayout(int location) {
        // Direction is read from the original id before it is reduced to an ordinal, because after
        // the subtraction every id would look outgoing.
        boolean isOut = isOut(location);
        location = isOut ? location : location - values().length;
        if (location == IMAGE.ordinal()) {
            return isOut ? R.layout.conversation_history_image_multiline_right : R.layout.conversation_history_image_multiline_left;
        } else if (location == AUDIO.ordinal()) {
            return isOut ? R.layout.conversation_history_item_audio_right : R.layout.conversation_history_item_audio_left;
        } else if (location == FILE.ordinal()) {
            return isOut ? R.layout.conversation_history_item_file_right : R.layout.conversation_history_item_file_left;
        } else if (location == LONGTEXT.ordinal()) {
            return  isOut ? R.layout.conversation_history_item_longtext_right : R.layout.conversation_history_item_longtext_left;
        }else if (location == TIME.ordinal()) {
            // TIME has one layout whatever the direction.
            return R.layout.conversation_history_item_time;
        } else if (location == CONTACT.ordinal()) {
            return isOut ? R.layout.conversation_history_item_contact_right : R.layout.conversation_history_item_contact_left;
        } else if (location == MOBILE_MODIFY.ordinal()) {
            return isOut ? R.layout.conversation_history_item_mobile_modify_right : R.layout.conversation_history_item_mobile_modify_left;
        }
        // TEXT has no branch of its own and lands here, as would any id outside the listed
        // ordinals.
        return isOut ? R.layout.conversation_history_item_right : R.layout.conversation_history_item_left;
    }

    /**
     * 获取Item View 类型
     * 
     * @param chat
     *            Chat Entity
     * @return
     */
    public static int getItemViewType(ChatLocal chat) {
        // Content classes are tested in order and the first match wins; Location shares the IMAGE
        // view, and any unlisted content, including null, falls back to TEXT.
        ChatContent cc = chat.getContent();
        /**
         * 根据各种Content 转换Type类型
         */
        return (cc instanceof ChatContent.Picture || cc instanceof ChatContent.Location)? IMAGE.getType(chat.isOut()) :
            (cc instanceof ChatContent.Audio)? AUDIO.getType(chat.isOut()) :
            (cc instanceof ChatContent.File)? FILE.getType(chat.isOut()) :
            (cc instanceof ChatContent.LongText)? LONGTEXT.getType(chat.isOut()) :
            (cc instanceof ChatContent.Time)? TIME.getType(chat.isOut()) : 
            (cc instanceof ChatContent.Contact)? CONTACT.getType(chat.isOut()) :
            (cc instanceof ChatContent.MobileModify) ? MOBILE_MODIFY.getType(chat.isOut()) : TEXT.getType(chat.isOut());
    }
    
    /**
     * 根据传入类型 创建返回相应的View
     * 
     * @param inFlater
     * @param location
     * @return
     */
    public static View createView(LayoutInflater inFlater, int location)
    {
        // realType is the bare ordinal used to choose the holder, while resId keeps the direction
        // so the right or left layout is inflated.
        int realType = getRealType(location);
        int resId = getLayout(location);
        View convertView = null;
        ChatViewHolder holder = null;
        
        // Inflated without a parent, so the view has no layout params until it is added to the
        // wrapper below.
        View main = inFlater.inflate(resId, null);
        if(realType == TIME.ordinal())
        {
            // Time rows are used unwrapped, with no selection image, avatar or state views.
            convertView = main;
            holder = new ChatViewHolder.Time();
            ((ChatViewHolder.Time)holder).mTextTime = (TextView) convertView.findViewById(R.id.time_sent);
        }
        else
        {
            // Other rows are wrapped in a horizontal row so a selection image sits to the left of
            // the message layout.
            LinearLayout ll = new LinearLayout(main.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            ImageView selection = new ImageView(main.getContext());
            ll.addView(selection);
            // Params are read after addView, which gives a child without params default
            // LinearLayout params, so the cast holds; the 10 dp margin is converted to pixels for
            // the screen density.
            LinearLayout.LayoutParams paramsSelection = (LinearLayout.LayoutParams)selection.getLayoutParams();
            paramsSelection.setMargins(Utils.dipToPx(selection.getContext(), 10), 0, 0, 0);
            selection.setLayoutParams(paramsSelection);

            ll.addView(main);
            LinearLayout.LayoutParams paramsMain = (LinearLayout.LayoutParams)main.getLayoutParams();
            // Weight 1 with MATCH_PARENT lets the message take all the width left after the
            // selection image.
            paramsMain.weight = 1;
            paramsMain.width = LinearLayout.LayoutParams.MATCH_PARENT;
            paramsMain.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            main.setLayoutParams(paramsMain);
            convertView = ll;
            // Each holder caches its type's child views so binding need not search the tree again;
            // findViewById runs on the wrapper, which also reaches views inside the inflated
            // layout.
            if (realType == IMAGE.ordinal()) {
                holder = new ChatViewHolder.Image();
                ((ChatViewHolder.Image) holder).mImageOnly = (ImageView) convertView
                        .findViewById(R.id.conv_imageview);
            } else if (realType == AUDIO.ordinal()) {
                holder = new ChatViewHolder.Audio();
                ((ChatViewHolder.Audio) holder).mImageOnly = (ImageView) convertView
                        .findViewById(R.id.conv_imageview);
                ((ChatViewHolder.Audio) holder).mTextContent = (TextView) convertView
                        .findViewById(R.id.conv_audio_duration);
            } else if (realType == FILE.ordinal()) {
                holder = new ChatViewHolder.File();
                ((ChatViewHolder.File) holder).mTextFileName = (TextView) convertView
                        .findViewById(R.id.conv_file_name);
                ((ChatViewHolder.File) holder).mTextFileSize = (TextView) convertView
                        .findViewById(R.id.conv_file_size);
                ((ChatViewHolder.File) holder).mTextFileSuffix = (TextView) convertView
                        .findViewById(R.id.conv_file_suffix);
            } else if (realType == CONTACT.ordinal()) {
            	holder = new ChatViewHolder.Contact();
                ((ChatViewHolder.Contact) holder).mTextContent = (TextView) convertView
                        .findViewById(R.id.conv_who_detail);
                ((ChatViewHolder.Contact) holder).mTextWho = (TextView) convertView
                        .findViewById(R.id.conv_who_send);
            } else {
                // TEXT, LONGTEXT and MOBILE_MODIFY all share the Text holder and read their text
                // from main_content.
                holder = new ChatViewHolder.Text();
                ((ChatViewHolder.Text) holder).mTextContent = (TextView) convertView
                        .findViewById(R.id.main_content);
            }
            
            ((ChatViewHolder.Chatting)holder).mTextState = (TextView) convertView.findViewById(R.id.history_state);
            ((ChatViewHolder.Chatting)holder).mImageHead = (CustomImageView) convertView
                .findViewById(R.id.avatar);
            ((ChatViewHolder.Chatting)holder).mSelection = selection;
            // Only outgoing rows look up the animation view; incoming holders keep mAnimation
            // null, so binding code must check it.
            if (isOut(location)) {
                ((ChatViewHolder.Chatting)holder).mAnimation =  (ImageView) convertView
                    .findViewById(R.id.history_animation);
            }
        }
        
        // The adapter reads this holder back when the view is recycled.
        convertView.setTag(holder);
        return convertView;
    }
    
    /**
     * Holder View
     *
     */
    public static class ChatViewHolder {
        /**
         * Neither field is set by createView; they stay null until the adapter fills them when
         * binding.
         */
        ChatLocal mInfo;
        Context mContext;
        
        /**
         * Holder View Chatting
         */
        public static class Chatting extends ChatViewHolder {
            /**
             * Fields shared by every message row (all holders but Time): send state, selection
             * marker, avatar, and for outgoing rows only an animation view.
             */
            ImageView mAnimation;
            TextView mTextState;
            ImageView mSelection;
            CustomImageView mImageHead;
        }

        /**
         * Holder View Text
         *
         */
        public static class Text extends Chatting {
            TextView mTextContent;
        }

        /**
         * Holder View Image
         *
         */
        public static class Image extends Chatting {
            ImageView mImageOnly;
        }
        
        /**
         * Holder View Audio
         *
         */
        public static class Audio extends Chatting {
            /**
             * Filled from the audio row's image view and its duration text.
             */
            ImageView mImageOnly;
            TextView mTextContent;
        }
        
        /**
         * Holder View Time
         *
         */
        public static class Time extends ChatViewHolder {
            /**
             * The only field of a time row, filled from time_sent.
             */
            TextView mTextTime;
        }
        
        /**
         * Holder VIew file
         */
        public static class File extends Chatting {
            /**
             * Filled from the file layout's name, suffix and size views.
             */
            TextView mTextFileName;
            TextView mTextFileSuffix;
            TextView mTextFileSize;
        }
        
        /**
         * Holder VIew Contact
         */
        public static class Contact extends Chatting {
            /**
             * mTextContent holds the contact detail view and mTextWho the sender view.
             */
            TextView mTextContent;
            TextView mTextWho;
        }
    }
}

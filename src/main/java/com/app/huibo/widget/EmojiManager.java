/*
 * Keeps an app-wide table of bracketed emoji codes such as "[开心]" and their mipmap images, filled
 * from a raw resource on a background thread, and uses it to render chat text. preloadEmojis
 * starts loadEmojiList, which reads the lines and passes them to registerEmojis. That step fills
 * emojiNames (code to resource name) and emojis (only the entries whose drawable exists).
 * createEmojiPages builds pageable picker views from emojis, and applyExpressions turns codes in a
 * string into image spans through the recursive applySpans. Registration, page building and the
 * map lookups in applySpans share the manager's lock.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.huibo.R;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.ResultInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情集合
 */
public class EmojiManager {
    /**
     * Created lazily by getInstance on first request and then shared, so the tables filled by
     * preloadEmojis are the ones every caller reads.
     */
    private static EmojiManager instance = null;

    // 表情文字对应的资源名
    public HashMap<String, String> emojiNames = new HashMap<>();
    // 已注册的表情
    public List<ResultInfo> emojis = new ArrayList<>();

    public static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }

        return instance;
    }

    /**
     * Builds one page per 24 registered emojis, each page holding three inflated rows of eight
     * icons. Icons are filled from emojis in list order through the running index, so page k
     * starts at emoji 24*k. Each icon carries its ResultInfo under R.id.chat_enjoy_id and the
     * plain tag "custom_enjoy", so the shared click listener can tell emoji icons apart and read
     * which one was tapped. Synchronized on the manager, so it does not run while registerEmojis
     * is adding entries. Before registration has run the list is empty and no pages are returned.
     */
    public synchronized List<View> createEmojiPages(Activity context, View.OnClickListener clickListener) {
        List<View> views = null;

        // A null activity yields null rather than an empty list.
        if (context == null) {
            return views;
        }

        try {
            views = new ArrayList<View>();
            int[] iconViewIds = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7, R.id.iv8};
            int pageSize = 24;
            int emojiCount = emojis.size();
            // Rounds up: 50 emojis give 50/24 = 2 with remainder 2, so 3 pages.
            int pageCount = (emojiCount % pageSize == 0) ? (emojiCount / pageSize) : (emojiCount / pageSize + 1);
            LayoutInflater inflater = LayoutInflater.from(context);
            int index = 0;
            for (int k = 0; k < pageCount; k++) {
                LinearLayout pageView = (LinearLayout) inflater.inflate(R.layout.enjoy_itme1, null);
                LinearLayout itemLayout = (LinearLayout) pageView.findViewById(R.id.ll_item1);
                // Clears any children the page layout already has before the three rows are added.
                itemLayout.removeAllViews();
                for (int i = 0; i < 3; i++) {
                    LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.enjoy_imte2, null);
                    for (int j = 0; j < iconViewIds.length; j++) {
                        ResultInfo emoji = emojis.get(index++);
                        ImageView image = (ImageView) rowView.findViewById(iconViewIds[j]);
                        image.setImageResource(emoji.getCode());
                        image.setTag(R.id.chat_enjoy_id, emoji);
                        image.setTag("custom_enjoy");
                        image.setOnClickListener(clickListener);
                    }
                    // Only the third, last row of a page shows its divider view.
                    if (i == 2) {
                        rowView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    }
                    itemLayout.addView(rowView);
                }
                views.add(pageView);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return views;
    }

    /**
     * Reads the raw emoji resource line by line as UTF-8 and hands all lines to registerEmojis. An
     * IOException while reading skips registration entirely and is only printed.
     */
    private void loadEmojiList(final Context context) {
        try {
            InputStream inStream;
            InputStreamReader inputStreamReader;
            BufferedReader reader;
            List<String> resultList;
            String line;
            //读取表情文件
            resultList = new ArrayList<>();
            inStream = context.getResources().openRawResource(R.raw.emoji);
            try {
                inputStreamReader = new InputStreamReader(inStream, "UTF-8");
                reader = new BufferedReader(inputStreamReader);
                while ((line = reader.readLine()) != null) {
                    resultList.add(line);
                }
            } finally {
                // Closing in finally releases the raw resource even when readLine fails.
                inStream.close();
            }
            //注册表情
            registerEmojis(resultList, context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line is expected as file name, comma, emoji code, e.g. "a.png,[开心]". The part before
     * the last dot, "a", becomes the resource name, and emojiNames maps "[开心]" to "a". Only when a
     * mipmap of that name exists (id not 0) is a ResultInfo appended to emojis, with code = id,
     * message = emoji code and data = resource name. So emojiNames can hold keys that emojis
     * lacks. A malformed line throws, which stops registration of all later lines.
     */
    private synchronized void registerEmojis(final List<String> resultList, Context context) {
        try {
            if (resultList == null) {
                return;
            }

            for (String result : resultList) {
                String[] parts = result.split(",");

                // 获取相应的资源名字(文件名去掉扩展名)，并插入到字典中
                String resourceName = parts[0].substring(0, parts[0].lastIndexOf("."));
                emojiNames.put(parts[1], resourceName);
                int id = context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());

                if (id != 0) {
                    ResultInfo emoji = new ResultInfo();
                    emoji.setCode(id);
                    emoji.setMessage(parts[1]);
                    emoji.setData(resourceName);
                    emojis.add(emoji);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs loading on a new thread with the context from AppContextHolder. Callers get no signal
     * when it finishes, so createEmojiPages and applyExpressions see only what has been registered
     * by then.
     */
    public void preloadEmojis() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppContextHolder.getContext();
                loadEmojiList(context);
            }
        });
        thread.start();
    }

    /**
     * Decodes resId, shrinks it to two thirds and places it as a single image span over all of
     * text. Empty text gives null, and scale is not read.
     */
    public SpannableString buildScaledImageText(Context context, int resId, String text, int scale) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // 获取原始图片大小
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // 缩放为原来的2/3
        int newWidth = width / 3 * 2;
        int newHeight = height / 3 * 2;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight,
                true);
        ImageSpan imageSpan = new ImageSpan(context, scaledBitmap);
        SpannableString spannableString = new SpannableString(text);
        // 将整段文字替换为图片
        spannableString.setSpan(imageSpan, 0, text.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Wraps text and puts an image span over each bracketed token that is a registered emoji. For
     * example, in "我好[开心]啊" the four characters "[开心]" are drawn as the image. A scale of -1
     * halves the images. Errors are logged, and the string is returned with the spans set before
     * the failure.
     */
    public SpannableString applyExpressions(Context context, String text, int scale) {
        SpannableString spannableString = new SpannableString(text);
        // 正则表达式比配字符串里是否含有表情，如：我好[开心]啊
        String regexEmotion = "\\[[^\\]]+\\]";
        Pattern patternEmotion = Pattern.compile(regexEmotion, Pattern.CASE_INSENSITIVE);
        try {
            // 如果有表情,则添加表情
            applySpans(context, spannableString, patternEmotion, 0, scale);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * Replaces every bracketed token, registered or not, with "/表情", so "我好[开心]啊" becomes
     * "我好/表情啊". If replacement throws, an empty string is returned.
     */
    public String replaceExpressionCodes(String text) {
        String content = text;
        // 正则表达式比配字符串里是否含有表情，如：我好[开心]啊
        String regexEmotion = "\\[[^\\]]+\\]";
        Pattern patternEmotion = Pattern.compile(regexEmotion, Pattern.CASE_INSENSITIVE);
        Matcher matcher = patternEmotion.matcher(content);
        try {
            // 将表情替换为文字
            content = matcher.replaceAll("/表情");
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
            content = "";
        }
        return content;
    }

    /**
     * Handles one emoji per call and recurses for the rest. A fresh matcher scans from the start
     * and skips matches beginning before from. It sets a span on the first match that maps to an
     * existing mipmap, then calls itself with from set to that match's end, and breaks. For
     * "[a]x[b]" the first call spans 0 to 3 and recurses with from = 3; the inner call skips "[a]"
     * and spans "[b]" at 4 to 7. Unregistered tokens are passed over by the loop without
     * recursing.
     */
    private void applySpans(Context context, SpannableString text, Pattern patternEmotion, int from, int scale) throws Exception {
        // 通过传入的正则表达式来生成一个pattern
        Matcher matcher = patternEmotion.matcher(text);
        while (matcher.find()) {
            // 获取匹配到的具体字符
            String key = matcher.group();
            // 匹配位置小于from则证明已经处理过，继续匹配
            if (matcher.start() < from) {
                continue;
            }
            String value;
            // emojiNames is read under the manager's lock, the same one registerEmojis holds while
            // writing to it from the preload thread.
            synchronized (this) {
                value = emojiNames.get(key);
            }
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // 通过上面匹配得到的字符串来生成图片资源id
            int id = context.getResources().getIdentifier(value, "mipmap", context.getPackageName());
            // 资源不存在则跳过
            if (id == 0) {
                continue;
            }
            // 解码表情图片
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // scale为-1时缩小一半，否则保持原大小
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap scaledBitmap = bitmap;
            if (scale == -1) {
                int newWidth = width / 2;
                int newHeight = height / 2;
                scaledBitmap = Bitmap
                        .createScaledBitmap(bitmap, newWidth, newHeight, true);
            } else {
                // Any other scale value keeps the original size but still goes through
                // createScaledBitmap.
                int newWidth = width;
                int newHeight = height;
                scaledBitmap = Bitmap
                        .createScaledBitmap(bitmap, newWidth, newHeight, true);
            }
            ImageSpan span = new ImageSpan(context, scaledBitmap);
            // 计算该图片名字的长度，也就是要替换的字符串的长度
            int end = matcher.start() + key.length();

            // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join the image span,
            // while text inserted at its end stays outside.
            text.setSpan(span, matcher.start(), end, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            // When the emoji ends the string nothing is left to scan, so no recursive call is
            // made.
            if (end < text.length()) {
                // 如果整个字符串还未验证完，则继续。。
                applySpans(context, text, patternEmotion, end, scale);
            }
            // The break stops the outer loop from handling matches the recursive call has already
            // covered.
            break;
        }
    }
}

/*
 * Singleton that turns each entry of IConstants.EMOJIS into an Emoji for a picker, in map order,
 * and swaps emoji codes inside text for image spans. Codes are found with one regex and looked up
 * in the same map, so a code shows as an image only if it is a key there.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zalvavan.jiajiabang.messages.IConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情工具 (单例): 提供表情列表, 并把文字里的表情代码换成图片。数据来自 IConstants.EMOJIS。
 */
public class EmojiHelper {

    private static EmojiHelper instance;

    private final Context context;

    private final List<Emoji> emojis = new ArrayList<Emoji>();

    /**
     * Matches "[/", then one or more characters other than "]", then "]". The whole match,
     * brackets included, is the lookup key.
     */
    private final Pattern pattern = Pattern.compile("\\[/[^\\]]+\\]");

    private EmojiHelper(Context context) {
        this.context = context;
        for (Map.Entry<String, Integer> entry : IConstants.EMOJIS.entrySet()) {
            Emoji emoji = new Emoji();
            emoji.resid = entry.getValue();
            // The face name is the key minus its first two characters and its last one, so each
            // key needs at least three characters or substring throws.
            emoji.character = entry.getKey();
            // "[/weixiao]" -> "weixiao"
            emoji.faceName = entry.getKey().substring(2, entry.getKey().length() - 1);
            emojis.add(emoji);
        }
    }

    public static synchronized EmojiHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, because the instance lives in a static field and an
            // activity kept there would never be freed.
            instance = new EmojiHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 所有表情, 按 IConstants.EMOJIS 的顺序。
     */
    public List<Emoji> getAllEmojis() {
        return emojis;
    }

    /**
     * 把文字中的表情代码替换成表情图片, 不认识的代码保持原样。
     */
    public SpannableString getExpressionString(String text) {
        SpannableString spannableString = new SpannableString(text);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Integer resId = IConstants.EMOJIS.get(matcher.group());
            if (resId != null) {
                spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }
}

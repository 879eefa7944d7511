/*
 * setTextFace builds one regex from every code in EmoticonsUtils, joining them with | and quoting
 * each one. It then scans content and sets an image span with the matching icon over each hit.
 * Span positions are match offsets plus start.
 */
package com.jalrito.push.keyboard.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.keyboard.bean.EmoticonBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用正则找出文字里的表情代码，在那里放上表情图标 (ImageSpan)
 */
public class EmoticonsRexgexUtils {

	/**
	 * @param view
	 *            显示文字的控件，size为-2时图标和它的文字一样高
	 * @param content
	 *            文字
	 * @param spannable
	 *            放图标的Spannable (如SpannableStringBuilder或EditText的Editable)，content从它的start处开始
	 * @param size
	 *            图标的边长 (px)，-2：和文字一样高
	 * @param start
	 *            content在spannable里的开始位置，负数：0
	 */
	public static void setTextFace(Context context, View view, String content, Object spannable,
			int size, int start) {
		// Empty content, or a target that can't hold spans such as a plain String, leaves
		// everything unchanged.
		if (TextUtils.isEmpty(content) || !(spannable instanceof Spannable)) {
			return;
		}
		Spannable text = (Spannable) spannable;
		int offset = start < 0 ? 0 : start;
		int iconSize = size;
		if (size == -2) {
			Paint.FontMetricsInt fm = ((TextView) view).getPaint().getFontMetricsInt();
			// The icon height runs from the font's ascent to its descent; for size -2, view must
			// therefore be a TextView.
			iconSize = fm.descent - fm.ascent;
		}
		List<EmoticonBean> emoticons = EmoticonsUtils.getEmoticons();
		Map<String, Integer> icons = new HashMap<String, Integer>();
		StringBuilder regex = new StringBuilder();
		for (EmoticonBean bean : emoticons) {
			icons.put(bean.getContent(), bean.getIconId());
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Quoting makes brackets and other symbols match literally; example: the brackets of
			// "[:D]" are not read as a character class.
			regex.append(Pattern.quote(bean.getContent()));
		}
		Matcher matcher = Pattern.compile(regex.toString()).matcher(content);
		// Matches never overlap, and at any place the earliest code in list order is tried first.
		while (matcher.find()) {
			Drawable drawable = context.getResources().getDrawable(icons.get(matcher.group()));
			drawable.setBounds(0, 0, iconSize, iconSize);
			// Example: start 5 and a match at 2..6 in content give a span at 7..11 in spannable;
			// text typed at either edge stays outside the span.
			text.setSpan(new ImageSpan(drawable), offset + matcher.start(), offset + matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}

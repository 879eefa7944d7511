/*
 * Lets an emoticon keyboard view receive the builder that holds the settings it draws from.
 */
package com.jalrito.push.keyboard.view.I;

import com.jalrito.push.keyboard.utils.EmoticonsKeyboardBuilder;

/**
 * 描述：绘制EmoticonKeyboard期间设置EmoticonKeyboardBuilder结构体的接口，EmoticonKeyboard需要构造EmoticonsKeyboardBuilder参数完成绘图工作
 */
public interface IEmoticonsKeyboard {
    void setBuilder(EmoticonsKeyboardBuilder builder);
}

/*
 * Stand-in for TinyPinyin's com.github.promeg.pinyinhelper.PinyinDict (not served by any
 * registry): a word list with the pinyin of each word, one syllable per character.
 */
package com.github.promeg.pinyinhelper;

import java.util.Set;

public interface PinyinDict {

    Set<String> words();

    String[] toPinyin(String word);
}

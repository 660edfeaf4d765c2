// Stand-in for TinyPinyin's (com.github.promeg.pinyinhelper) Pinyin: no registry serves the library.
// The readings come from pinyin4j (com.belerweb:pinyin4j).
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Pinyin of single Chinese characters: upper case, no tones, ü written as V. */
public final class Pinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Pinyin() {
    }

    /** Whether c is a Chinese character that has a pinyin reading. */
    public static boolean isChinese(char c) {
        return c == '〇' || readings(c) != null;
    }

    /** The first pinyin reading of c (e.g. 张 -> "ZHANG"); a character that has none comes back as itself. */
    public static String toPinyin(char c) {
        if (c == '〇') {
            return "LING";
        }
        String[] readings = readings(c);
        return readings != null ? readings[0] : String.valueOf(c);
    }

    private static String[] readings(char c) {
        if (c < 0x3400 || c > 0x9FFF) {
            return null;
        }
        try {
            String[] r = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return r != null && r.length > 0 ? r : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}

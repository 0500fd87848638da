/*
 * Converts Persian text into forms that display correctly on renderers without native shaping.
 * init fills a table from code point to Letter and compiles the regex patterns. reshapeString then
 * replaces each mapped letter with its isolated, initial, medial or final presentation form, based
 * on its neighbours. It can also reverse letter runs, digit runs or word order, depending on its
 * flags and on PersianText.Instance.RTL. reshapeNumbers only swaps ASCII digits for Persian
 * digits. All state is static, so init must run before either method, and reshapeString needs
 * init(false).
 */
package com.lannedor.persiantext;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PersianReshaper {
    
    /**
     * Captures a run of printable ASCII/Latin-1 characters or Persian digits, with optional
     * surrounding whitespace; reshapeString uses find(), so one such character anywhere in a run
     * keeps that run unreversed.
     */
    static final String REGEX_DIGIT_N_ASCII   = "\\s*([\\u0021-\\u00FF\\u06F0-\\u06F9]+)\\s*";
    /**
     * Finds optional whitespace followed by characters at or above U+0600; reshapeString uses it
     * to decide whether any reshaping is needed at all.
     */
    static final String REGEX_PERSIAN = "\\s*[\u0600-\uffff]+";

    static final String REGEX_START_PERSIAN          = "\\s*[\\u0600-\\uFFFF]+.*";

    // splits between Persian text (and ",-.") and ASCII / Persian digits
    static final String REGEX_SPLIT_FOR_REORDER_WORDS = "(?<=[\\u0600-\\u06EF\\u06FA-\\uFFFF\\u002C-\\u002E]|\\s)(?=[\\u0021-\\u002B\\u002D-\\u00FF\\u06F0-\\u06F9])|(?<=[\\u0021-\\u002B\\u002D-\\u00FF\\u06F0-\\u06F9])(?=[\\u0600-\\u06EF\\u06FA-\\uFFFF\\u002C-\\u002E]|\\s)";

    // splits between letters / whitespace and digits
    static final String REGEX_SPLIT_FOR_REVERSE_NUMS ="(?<=\\p{L}|\\s)(?=[\u06f0-\u06f9]|\\d)|(?<=[\u06f0-\u06f9]|\\d)(?=\\p{L}|\\s)";
    /**
     * Matches one ASCII digit at a time, so reshapeNumbers can replace each match in place.
     */
    static final String REGEX_NUMBERS = "[0-9]";

    /**
     * Compiled forms of the regexes above; they stay null until init runs, and init(true) sets
     * only patternNumbers.
     */
    static Pattern patternNumbers ;
    static Pattern patternReverseNums;
    static Pattern patternReorderWords;

    static Pattern patternDigitnAscii ;
    static Pattern patternPersian ;
    static Pattern patternStartPersian;

    /**
     * Keys are Integer code points taken from CharMap column 0; values are the Letter holding that
     * letter's four forms.
     */
    static HashMap letters = new HashMap();
    /**
     * Integer code points after which the next letter takes its isolated or initial form instead
     * of its final or medial one.
     */
    static HashSet leftDisconnectLetters = new HashSet();
	
    /**
     * Persian kaf and yeh reuse the Arabic kaf and yeh forms, and the lam-alef rows only apply
     * when the input already contains the ligature code point.
     */
    static int[][] CharMap = {
            //  let,   isolated, final, initial, medial
            {0x0622, 0xFE81, 0xFE82, 0xFE81, 0xFE82},    // alef madda  آ
            {0x0623, 0xFE83, 0xFE84, 0xFE83, 0xFE84},    // alef with hamza above  أ
            {0x0624, 0xFE85, 0xFE86, 0xFE85, 0xFE86},    // vav with hamza  ؤ
            {0x0625, 0xFE87, 0xFE88, 0xFE87, 0xFE88},    // alef with hamza below  إ
            {0x0626, 0xFE89, 0xFE8A, 0xFE8B, 0xFE8C},    // yeh with hamza  ئ
            {0x0627, 0xFE8D, 0xFE8E, 0x0627, 0xFE8E},    // alef
            {0x0628, 0xFE8F, 0xFE90, 0xFE91, 0xFE92},    // be  ب
            {0x0629, 0xFE93, 0xFE94, 0xFE93, 0xFE94},    // teh marbuta  ة
            {0x062A, 0xFE95, 0xFE96, 0xFE97, 0xFE98},    // te  ت
            {0x062B, 0xFE99, 0xFE9A, 0xFE9B, 0xFE9C},    // se  ث
            {0x062C, 0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0},    // jim  ج
            {0x062D, 0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4},    // he  ح
            {0x062E, 0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8},    // khe  خ
            {0x062F, 0xFEA9, 0xFEAA, 0x062F, 0xFEAA},    // dal  د
            {0x0630, 0xFEAB, 0xFEAC, 0xFEAB, 0xFEAC},    // zal  ذ
            {0x0631, 0xFEAD, 0xFEAE, 0xFEAD, 0xFEAE},    // re  ر
            {0x0632, 0xFEAF, 0xFEB0, 0xFEAF, 0xFEB0},    // ze   ز
            {0x0633, 0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4},    // sin  س
            {0x0634, 0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8},    // shin   ش
            {0x0635, 0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC},    // sad  ص
            {0x0636, 0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0},    // zad    ض
            {0x0637, 0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4},    // ta  ط
            {0x0638, 0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8},    // za  ظ
            {0x0639, 0xFEC9, 0xFECA, 0xFECB, 0xFECC},    // ayn  ع
            {0x063A, 0xFECD, 0xFECE, 0xFECF, 0xFED0},    // ghayn  غ
            {0x0641, 0xFED1, 0xFED2, 0xFED3, 0xFED4},    // fe  ف
            {0x0642, 0xFED5, 0xFED6, 0xFED7, 0xFED8},    // ghaf ق
            {0x0643, 0xFED9, 0xFEDA, 0xFEDB, 0xFEDC},    // Arabic kaf ك
            {0x0644, 0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0},    // lam  ل
            {0x0645, 0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4},    // mim  م
            {0x0646, 0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8},    // non  ن
            {0x0647, 0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC},    // he  ه
            {0x0648, 0xFEED, 0xFEEE, 0xFEED, 0xFEEE},    // vav  و
            {0x064A, 0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4},    // Arabic yeh  ي
            {0x067E, 0xFB56, 0xFB57, 0xFB58, 0xFB59},    // pe  پ
            {0x0686, 0xFB7A, 0xFB7B, 0xFB7C, 0xFB7D},    // che  چ
            {0x0698, 0xFB8A, 0xFB8B, 0xFB8A, 0xFB8B},    // zhe  ژ
            {0x06A9, 0xFED9, 0xFEDA, 0xFEDB, 0xFEDC},    // Persian kaf  ک
            {0x06AF, 0xFB92, 0xFB93, 0xFB94, 0xFB95},    // gaf  گ
            {0x06CC, 0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4},    // Persian yeh  ی
            {0xFEF5, 0xFEF5, 0xFEF6, 0xFEF5, 0xFEF6},    // lam-alef ligatures
            {0xFEF7, 0xFEF7, 0xFEF8, 0xFEF7, 0xFEF8},
            {0xFEF9, 0xFEF9, 0xFEFA, 0xFEF9, 0xFEFA},
            {0xFEFB, 0xFEFB, 0xFEFC, 0xFEFB, 0xFEFC}
    };

    // letters (and space) that never join to the following letter
    static int[] CharLeftDisconnect = {0x622, 0x623, 0x624, 0x625, 0x627, 0x629, 0x62F, 0x630, 0x631, 0x632, 0x648, 0x698, 0xfef5, 0xfef7, 0xfef9, 0xfefb, 0x20};

    /**
     * Clearing first lets init be called again without stale entries; with numbersOnly true the
     * letter table and the other patterns are left as they were.
     */
    public static void init(boolean numbersOnly){
        if (!numbersOnly) {
            letters.clear();

            for (int i = 0; i < CharMap.length; i++)
                letters.put(CharMap[i][0], new Letter(CharMap[i][0], CharMap[i][1], CharMap[i][2], CharMap[i][3], CharMap[i][4]));

            leftDisconnectLetters.clear();
            for (int disLetter : CharLeftDisconnect) {
                leftDisconnectLetters.add(disLetter);
            }

            patternReorderWords = Pattern.compile(REGEX_SPLIT_FOR_REORDER_WORDS);
            patternReverseNums = Pattern.compile(REGEX_SPLIT_FOR_REVERSE_NUMS);
            patternDigitnAscii = Pattern.compile(REGEX_DIGIT_N_ASCII);
            patternPersian = Pattern.compile(REGEX_PERSIAN);
            patternStartPersian= Pattern.compile(REGEX_START_PERSIAN);
        }

        patternNumbers = Pattern.compile(REGEX_NUMBERS);
    }

    public static String reshapeString(String s, boolean reorder_letters, boolean reorder_numbers, boolean reorder_words) {

        // Null or empty input yields an empty string, and text with no character at or above
        // U+0600 is returned unchanged.
        if (TextUtils.isEmpty(s)){
            return "";
        } else if (!patternPersian.matcher(s).find()) {
            return s;
        }

        int sl = s.length();

        StringBuffer des = new StringBuffer(sl);

        Letter prevl = null;
        Letter l ;

        char c = 0;

        boolean rtl = PersianText.Instance.RTL;

        for (int i = 0; i < sl; i++) {

            char ch = s.charAt(i);

            // Casting to int makes the autoboxed key an Integer, matching the keys stored by init;
            // a Character key would never be found.
            l = (Letter) letters.get((int) ch);
            // next is null both at the last index and when the next character is not in the table,
            // such as a space, so a letter before a space takes its isolated or final form.
            Letter next = i != sl - 1 ? (Letter) letters.get((int) s.charAt(i+1)) : null;
            // contextual form depends on whether the previous letter joins and a next letter exists;
            // in RTL mode ASCII digits become Persian digits
            c = l==null? ( rtl && ch>='0' && ch<='9'?
                    (char)(ch-'0'+1776) :
                    ch)
                    :
                    (next== null ?
                            (prevl == null || leftDisconnectLetters.contains(prevl.let) ? (char) l.iso : (char) l.fin) :
                            (prevl == null || leftDisconnectLetters.contains(prevl.let) ?
                                    (char) l.init : (char) l.med));
            // For two consecutive be (U+0628), the first has a next letter and no previous one, so
            // it becomes initial U+FE91; the second is last and follows a joining letter, so it
            // becomes final U+FE90. An ASCII '5' in RTL mode becomes 5 + 1776 = U+06F5.
            des.append(c);

            // prevl becomes null for any unmapped character, so the letter after a space, digit or
            // Latin character starts again with an isolated or initial form.
            prevl = l;
        }

        // Letter reordering takes precedence over number and word reordering, and those two only
        // apply in RTL mode.
        if (reorder_letters) {

            // Splits at each boundary between Persian letters (or comma, hyphen, period) or
            // whitespace on one side and ASCII or Persian-digit characters on the other, so each
            // piece holds one kind of run.
            String[] tempReverseLetters = patternReorderWords.split(des.toString());
            des = new StringBuffer(des.length());

            // In RTL mode the pieces are visited last to first, otherwise first to last; pieces
            // without ASCII or Persian digits have their characters reversed, the rest are copied
            // unchanged.
            for (int z=(rtl?tempReverseLetters.length-1:0);(rtl?z>=0:z<tempReverseLetters.length);z+=(rtl?-1:1)) {
                if (patternDigitnAscii.matcher(tempReverseLetters[z]).find())
                    des.append(tempReverseLetters[z]);
                else
                    des.append(new StringBuffer(tempReverseLetters[z]).reverse());
            }
        }
        else if (rtl) {
            if (reorder_numbers) {   // reverse runs of Persian digits
                // Splits between letters or whitespace and digits; ASCII digits are already
                // Persian here because this branch only runs when rtl is true.
                String[] wis = patternReverseNums.split(des.toString());

                des = new StringBuffer(des.length());
                for (int z = 0; z < wis.length; z++) {
                    char cstart = wis[z].charAt(0);
                    // Only pieces starting with a Persian digit U+06F0..U+06F9 are reversed, so
                    // ۱۲۳ becomes ۳۲۱; every other piece is copied as is.
                    if (cstart <0x06f0 || cstart>0x06f9) {
                        des.append(wis[z]);
                        continue;
                    }

                    des.append(new StringBuffer(wis[z]).reverse());
                }
            }
            else if (reorder_words) {  // reverse the order of Persian / non-Persian runs
                String[] wis = patternReorderWords.split(des.toString());

                des = new StringBuffer(des.length());
                // Pieces are appended last to first without reversing their contents.
                for (int z = wis.length - 1; z >= 0; z--)
                    des.append(wis[z]);
            }
        }

        String result = des.toString();

        return result;
    }

    public static String reshapeNumbers(String s) {

        Matcher m = patternNumbers.matcher(s);

        // Without any digit, s is returned without building a copy.
        if (m.find()) { // if contains numbers

            StringBuilder sb = new StringBuilder(s);

            // '7' (0x37) becomes 0x06F0 + 0x37 - 0x30 = U+06F7; each replacement keeps the length,
            // so match offsets in s stay valid for sb.
            do
                sb.setCharAt(m.start(), (char) (0x06F0 + (int) s.charAt(m.start()) - 0x0030));
            while (m.find());

            s = sb.toString();
        }

        return s;
    }

    /**
     * Holds one letter's base code point and its four contextual presentation forms as ints.
     */
    static class Letter {
        public int iso, init, med, fin,let;

        public Letter() {
        }

        /**
         * Arguments come in CharMap column order (base, isolated, final, initial, medial), which
         * differs from the field declaration order.
         */
        public Letter(int let,int iso, int fin, int init, int med) {
            this.let=let;
            this.iso = iso;
            this.fin = fin;
            this.init = init;
            this.med = med;
        }
    }

}

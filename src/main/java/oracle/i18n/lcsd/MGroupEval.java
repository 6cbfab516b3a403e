/*
 * Holds the counters of one detection, sized from the profile's models plus facts, and applies
 * byte-level rules to the sample. The constructor builds, for each byte value, the list of models
 * that have a quantized cost for it. verifyutf8 takes one byte per call and keeps its state
 * between calls, so a sequence may span buffers; filter_utf8 then uses the result. chk_ucs2
 * collects the first two bytes and zero counts that isAL16UTF16LE and isBOMAL16UTF16 read, and
 * promote_demote reads uni_counts to adjust a chosen character set id.
 */
package oracle.i18n.lcsd;

/**
 * The counters of one detection over a profile's models, and the rules on
 * the bytes seen: UTF-8 well-formedness, UTF-16 byte order, and the
 * demotion and promotion of character sets.
 */
class MGroupEval {

    private static final int UCHR_MAX = 256;
    /**
     * filter_utf8 writes this value into out_lprobs for each excluded model.
     */
    private static final float EXCLUDED_LPROB = (float) 1e7;
    private static final String UTF8_SUFFIX = "_AL32UTF8";
    private static final int CS_US7ASCII = 1;
    private static final int CS_WE8ISO8859P1 = 31;
    private static final int CS_WE8MSWIN1252 = 178;
    private static final int CS_AL16UTF16 = 2000;
    private static final int CS_AL16UTF16LE = 2002;

    /**
     * The arrays sized nb_mods_facts are indexed by model number first, then by fact.
     */
    int nb_models;
    int nb_mods_facts;
    int tot_nb_lprobs;
    int[] uni_counts = new int[UCHR_MAX];
    int[][] models_chrs_counts;
    int[] ilprobs;
    int[] ilp_counts;
    float[] lprobs;
    int[] lp_counts;
    int[] uilprobs;
    int[] uilp_counts;
    float[] out_lprobs;
    MgeUAccess ulp_acs = new MgeUAccess();

    private int utf8_need; /* continuation bytes still expected */
    private int utf8_lo = 0x80; /* bounds of the next continuation byte */
    private int utf8_hi = 0xBF;
    private boolean utf8_bad; /* an ill-formed sequence was seen */
    private long ucs2_off; /* offset of the next byte in the sample */
    private int ucs2_bom; /* the first two bytes */
    private int zeros_even;
    private int zeros_odd;

    /** The elements of each byte value: tables[b][0 .. tlens[b]). */
    static class MgeUAccess {
        int[] tlens = new int[UCHR_MAX];
        MgeUAElem[][] tables = new MgeUAElem[UCHR_MAX][];
    }

    MGroupEval(ProfileData pd) {
        nb_models = pd.nb_models;
        nb_mods_facts = pd.nb_models + pd.nb_facts;
        models_chrs_counts = new int[nb_mods_facts][UCHR_MAX];
        ilprobs = new int[nb_mods_facts];
        ilp_counts = new int[nb_mods_facts];
        lprobs = new float[nb_mods_facts];
        lp_counts = new int[nb_mods_facts];
        uilprobs = new int[nb_mods_facts];
        uilp_counts = new int[nb_mods_facts];
        out_lprobs = new float[nb_mods_facts];

        for (int b = 0; b < UCHR_MAX; b++) {
            ulp_acs.tables[b] = new MgeUAElem[nb_models];

            for (int m = 0; m < nb_models; m++) {
                short uilp = pd.umg.models_uilp[m][b];

                if (uilp >= 0) {
                    MgeUAElem e = new MgeUAElem();
                    int fact = pd.models[m].fact_id;
                    e.model = (short) m;
                    // A fact_id of -1 makes the model its own fact: model 3 with no fact gets fact
                    // 3.
                    e.fact = (short) ((fact == -1) ? m : fact);
                    e.uilp = (byte) uilp;
                    // Only models whose cost is not negative are appended, so tables[b] holds
                    // tlens[b] entries and the slots after them stay null.
                    ulp_acs.tables[b][ulp_acs.tlens[b]++] = e;
                }
            }
        }
    }

    void verifyutf8(byte b) {
        int c = b & 0xFF;

        if (utf8_need > 0) {
            if (c >= utf8_lo && c <= utf8_hi) {
                utf8_need--;
                // Only the first continuation byte has narrowed bounds; for E0 A0 80, A0 is
                // checked against A0..BF and 80 against 80..BF.
                utf8_lo = 0x80;
                utf8_hi = 0xBF;
                return;
            }
            // the sequence is cut: c starts anew
            utf8_bad = true;
            utf8_need = 0;
            utf8_lo = 0x80;
            utf8_hi = 0xBF;
        }

        if (c < 0x80) {
            return;
        } else if (c >= 0xC2 && c <= 0xDF) {
            utf8_need = 1;
        } else if (c >= 0xE0 && c <= 0xEF) {
            utf8_need = 2;
            // E0 and F0 narrow the next byte to reject overlong forms, ED excludes UTF-16
            // surrogates, and F4 caps code points at U+10FFFF.
            utf8_lo = (c == 0xE0) ? 0xA0 : 0x80;
            utf8_hi = (c == 0xED) ? 0x9F : 0xBF;
        } else if (c >= 0xF0 && c <= 0xF4) {
            utf8_need = 3;
            utf8_lo = (c == 0xF0) ? 0x90 : 0x80;
            utf8_hi = (c == 0xF4) ? 0x8F : 0xBF;
        } else {
            utf8_bad = true;
        }
    }

    void filter_utf8(ProfileData pd) {
        if (!utf8_bad) {
            return;
        }

        for (int i = 0; i < nb_models; i++) {
            if (String.valueOf(pd.models[i].name).endsWith(UTF8_SUFFIX)) {
                out_lprobs[i] = EXCLUDED_LPROB;
            }
        }
    }

    void chk_ucs2(byte[] buf, int length) {
        for (int i = 0; i < length; i++, ucs2_off++) {
            // ucs2_off runs across calls, so the first two bytes of the whole sample form ucs2_bom
            // even when split across buffers: FF FE gives 0xFFFE.
            if (ucs2_off < 2) {
                ucs2_bom = (ucs2_bom << 8) | (buf[i] & 0xFF);
            }
            if (buf[i] == 0) {
                if ((ucs2_off & 1) == 0) {
                    zeros_even++;
                } else {
                    zeros_odd++;
                }
            }
        }
    }

    boolean isAL16UTF16LE() {
        // Little-endian ASCII puts its zero bytes at odd offsets: "A" is 41 00.
        return ucs2_bom == 0xFFFE || zeros_odd > zeros_even;
    }

    boolean isBOMAL16UTF16() {
        return ucs2_bom == 0xFEFF;
    }

    int promote_demote(int csid) {
        if (csid == CS_AL16UTF16 || csid == CS_AL16UTF16LE) {
            return csid;
        }

        boolean high = false;
        boolean c1 = false;

        for (int b = 0x80; b < UCHR_MAX; b++) {
            if (uni_counts[b] != 0) {
                high = true;
                // c1 becomes true if any byte 0x80..0x9F was counted.
                c1 |= (b <= 0x9F);
            }
        }

        // A sample with no byte of 0x80 or above is reported as US7ASCII, whatever csid was.
        if (!high) {
            return CS_US7ASCII;
        }
        // ISO-8859-1 has control codes at 0x80..0x9F where windows-1252 has printable characters,
        // so their presence switches the id.
        if (csid == CS_WE8ISO8859P1 && c1) {
            return CS_WE8MSWIN1252;
        }
        return csid;
    }
}
